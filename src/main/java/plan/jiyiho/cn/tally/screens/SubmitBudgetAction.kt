/*
 * Click handler for the budget submit button that passes its captured scope, busy flag, draft,
 * error holder and nav to submitBudget.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav

internal class SubmitBudgetAction(
    private val scope: CoroutineScope,
    private val settingsBusy: MutableState<String?>,
    private val budgetDraft: MutableState<String>,
    private val budgetError: MutableState<String?>,
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        submitBudget(scope, settingsBusy, budgetDraft, budgetError, nav)
    }
}
