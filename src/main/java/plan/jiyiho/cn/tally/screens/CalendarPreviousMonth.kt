package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableIntState

internal class CalendarPreviousMonth(
    private val bounds: CalMonthBounds,
    private val monthOffset: MutableIntState,
) : () -> Unit {

    /**
     * Only the lower end is clamped. For example, with forward = 2, an offset of -2 stays -2.
     */
    override fun invoke() {
        (monthOffset.intValue - 1).coerceAtLeast(-bounds.forward).also { monthOffset.intValue = it }
    }
}
