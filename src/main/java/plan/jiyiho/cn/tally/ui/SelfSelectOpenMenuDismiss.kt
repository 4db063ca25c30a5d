/*
 * Sets the shared isOpen state to false each time it is invoked as a plain callback.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableState

internal class SelfSelectOpenMenuDismiss(
    private val isOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { isOpen.value = false }
}
