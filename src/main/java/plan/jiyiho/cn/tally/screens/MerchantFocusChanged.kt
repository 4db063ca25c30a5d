/*
 * Mirrors whether the merchant field has focus.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class MerchantFocusChanged(
    private val merchantFocusedState: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // hasFocus is also true when a child of this node has focus, unlike isFocused.
        merchantFocusedState.value = focusState.hasFocus
    }
}
