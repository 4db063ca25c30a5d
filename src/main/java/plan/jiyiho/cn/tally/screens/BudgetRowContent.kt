/*
 * Draws the monthly budget row: a decimal input bound to the budget draft, with the default
 * currency's symbol as its prefix and an error look whenever an error message is set, next to a
 * save button. The shared settingsBusy tag controls the button. While the tag equals "budget", the
 * button shows its saving label and spinner. Any other non-null tag only disables it.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Input
import plan.jiyiho.cn.tally.ui.theme.Space

internal class BudgetRowContent(
    private val budgetDraft: MutableState<String>,
    private val budgetError: MutableState<String?>,
    private val settingsBusy: MutableState<String?>,
    private val scope: CoroutineScope,
    private val nav: Nav,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            // Keyed on the draft state object, so the same change handler survives recomposition
            // and is rebuilt only when a different state is passed in.
            val onBudgetChange = remember(budgetDraft) { BudgetDraftChanged(budgetDraft, budgetError) }
            Input(budgetDraft.value, onBudgetChange, Modifier.weight(1f), "不设预算", keyboardType = KeyboardType.Decimal, prefix = Money.symbol(Store.settings.default_currency), isError = budgetError.value != null, innerPadding = 14)
            // The label, busy flag and enabled flag all read the tag on each recomposition, so
            // this button also stays disabled while any other settings save is running.
            Button(label = with(settingsBusy.value == "budget") { if (this) "正在保存…" else "保存" }, onClick = SubmitBudgetAction(scope, settingsBusy, budgetDraft, budgetError, nav), tone = BtnTone.GHOST, height = 46.dp, enabled = settingsBusy.value == null, busy = settingsBusy.value == "budget")
        }
    }
}
