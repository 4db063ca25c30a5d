/*
 * When invoked, sets the Boolean state passed in at construction to true, writing through its
 * property delegate.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class ConfirmClearAction(
    private val confirmClearDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        var confirmClear1 by confirmClearDelegate
        confirmClear1 = true
    }
}
