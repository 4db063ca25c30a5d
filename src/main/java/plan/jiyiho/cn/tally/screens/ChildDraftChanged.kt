/*
 * Stores new text for the child-category draft.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

private class ChildDraftChanged(
    private val childDraftState: MutableState<String>,
    private val childErrorState: MutableState<String?>,
) : (String) -> Unit {

    override fun invoke(it: String) {
        childDraftState.value = it
        // The error is cleared on every edit, so an old message does not stay against changed
        // text.
        childErrorState.value = null
    }
}
