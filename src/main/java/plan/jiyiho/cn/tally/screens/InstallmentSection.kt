/*
 * Content of the monthly settings section: the budget field, which takes its error from the shared
 * budget error state and whose input row is a BudgetRowContent, followed by a divider and the
 * repayment-reminder switch.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.InstallmentReminderSetting
import plan.jiyiho.cn.tally.ui.Field
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.ToggleRow

internal class InstallmentSection(
    private val hasUnpaidInstallments: Boolean,
    private val budgetError: MutableState<String?>,
    private val budgetDraft: MutableState<String>,
    private val settingsBusy: MutableState<String?>,
    private val scope: CoroutineScope,
    private val nav: Nav,
    private val context: Context,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Field(label = "每月支出预算", hint = "按账期与默认币种统计，留空并保存即关闭。", error = budgetError.value, content = { BudgetRowContent(budgetDraft, budgetError, settingsBusy, scope, nav)() })
        Rule()
        // The checked state is read from InstallmentReminderSetting.enabled when composed. The
        // description switches on hasUnpaidInstallments: it describes the due-date prompts when
        // installments are unpaid, or says prompts will come for new installments when none are.
        ToggleRow(label = "还款提醒", checked = InstallmentReminderSetting.enabled, onCheckedChange = InstallmentReminderToggle(context), desc = with(hasUnpaidInstallments) { if (this) "到期前 3、2、1 天和到期当天在首页提示。" else "当前没有待还分期；开启后，新分期到期前会在首页提示。" })
    }
}
