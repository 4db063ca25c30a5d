/*
 * Handles edits to the budget text field by storing the new draft and clearing any budget error
 * already shown.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class BudgetDraftChanged(
    private val budgetDraft: MutableState<String>,
    private val budgetError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        budgetDraft.value = it
        budgetError.value = null
    }
}
