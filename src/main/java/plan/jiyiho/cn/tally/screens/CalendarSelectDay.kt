/*
 * Stores whatever day value the calendar passes into the shared selected-day state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableLongState

internal class CalendarSelectDay(
    private val selectedDay: MutableLongState,
) : (Long) -> Unit {

    override fun invoke(value: Long) {
        selectedDay.longValue = value
    }
}
