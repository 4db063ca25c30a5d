/*
 * Stores the picked income category id in shared Compose state, replacing any earlier choice.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class AutoBatchIncomeCategoryPick(
    private val incomeCategoryId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        incomeCategoryId.value = it
    }
}
