/*
 * Wraps the monthly and reminder settings in a titled SettingsSection, building an
 * InstallmentSection from all its arguments and invoking it at once as the section's content.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav

@Composable
internal fun InstallmentItem(
    hasUnpaidInstallments: Boolean,
    budgetError: MutableState<String?>,
    budgetDraft: MutableState<String>,
    settingsBusy: MutableState<String?>,
    scope: CoroutineScope,
    nav: Nav,
    context: Context,
) {
    SettingsSection(title = "每月与提醒") { InstallmentSection(hasUnpaidInstallments, budgetError, budgetDraft, settingsBusy, scope, nav, context)() }
}
