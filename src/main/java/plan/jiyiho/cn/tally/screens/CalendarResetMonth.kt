/*
 * Sets the shared month offset back to zero without checking bounds.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableIntState

internal class CalendarResetMonth(
    private val monthOffset: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        monthOffset.intValue = 0
    }
}
