/*
 * Forwards a picked millisecond value to onPick, then sets the shared open flag to false.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableState

class CalendarPickLambda(
    private val onPick: (Long) -> Unit,
    private val open: MutableState<Boolean>,
) : (Long) -> Unit {
    override fun invoke(ms: Long) {
        onPick(ms)
        open.value = false
    }
}
