/*
 * Flips whether the inline child-category form is open.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

private class ToggleChildAdding(
    private val childAddingState: MutableState<Boolean>,
    private val childDraftState: MutableState<String>,
    private val childErrorState: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        childAddingState.value = !childAddingState.value
        // The draft and error are cleared both on opening and on closing, so a reopened form
        // starts empty.
        childDraftState.value = ""
        childErrorState.value = null
    }
}
