package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableIntState

internal class CalendarNextMonth(
    private val bounds: CalMonthBounds,
    private val monthOffset: MutableIntState,
) : () -> Unit {

    /**
     * Only the upper end is clamped. For example, with back = 3, an offset of 3 stays 3.
     */
    override fun invoke() {
        (monthOffset.intValue + 1).coerceAtMost(bounds.back).also { monthOffset.intValue = it }
    }
}
