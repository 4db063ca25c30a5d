/*
 * Stores the picked expense category id in shared Compose state, replacing any earlier choice.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class AutoBatchExpenseCategoryPick(
    private val expenseCategoryId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        expenseCategoryId.value = it
    }
}
