/*
 * Parses the budget draft as minor units of the default currency and saves a copy of the settings
 * through patchSettings, tagged "budget". A parse failure shows its error and saves nothing.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.data.Store

/** 保存每月支出预算(主币种);留空即 0,关闭预算。 */
internal fun submitBudget(
    scope: CoroutineScope,
    settingsBusy: MutableState<String?>,
    budgetDraft: MutableState<String>,
    budgetError: MutableState<String?>,
    nav: Nav,
) {
    val raw = budgetDraft.value.trim()
    // A blank draft becomes 0, which SummaryCard reads as no budget because it only draws one when
    // budgetMinor > 0.
    val minor = if (raw.isEmpty()) 0L else when (val parsed = Money.parseNonNegative(raw, Store.settings.default_currency)) {
        is Money.Parsed.Ok -> parsed.minor
        is Money.Parsed.Fail -> {
            budgetError.value = parsed.error
            return
        }
    }
    budgetError.value = null
    patchSettings(scope, settingsBusy, nav, Store.settings.copy(monthly_budget_minor = minor), "budget")
}
