/*
 * Builds a callback that stores each chosen day into selectedDay.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableLongState

internal fun selectedDayHandler(selectedDay: MutableLongState): (Long) -> Unit =
    { day -> selectedDay.longValue = day }
