package plan.jiyiho.cn.tally.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav

/**
 * Lazy-list item that passes every state holder through unchanged to InstallmentSection.
 */
private class InstallmentItem(
    private val hasUnpaidInstallments: Boolean,
    private val budgetError: MutableState<String?>,
    private val budgetDraft: MutableState<String>,
    private val settingsBusy: MutableState<String?>,
    private val scope: CoroutineScope,
    private val nav: Nav,
    private val context: Context,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope) {
        // The monthly budget and the reminder switch share one settings section.
        SettingsSection(title = "每月与提醒", content = InstallmentSection(hasUnpaidInstallments, budgetError, budgetDraft, settingsBusy, scope, nav, context))
    }
}
