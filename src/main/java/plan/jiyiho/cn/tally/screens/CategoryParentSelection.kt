/*
 * Turns a picked parent index into a new category draft stored in shared state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

private class CategoryParentSelection(
    private val current: CategoryDraft,
    private val parents: List<Pair<String, String>>,
    private val draftDelegate: MutableState<CategoryDraft>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // An out-of-range index gives null, which clears parentId.
        val parent = parents.getOrNull(index)
        draftDelegate.value = current.copy(parentId = parent?.first)
    }
}
