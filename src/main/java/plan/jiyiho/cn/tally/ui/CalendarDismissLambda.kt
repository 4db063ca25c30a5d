/*
 * Sets the shared open flag to false each time it is invoked.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableState

class CalendarDismissLambda(
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        open.value = false
    }
}
