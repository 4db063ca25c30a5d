/*
 * Turns a picked index in the period-start selector into a month start day and saves it through
 * patchMonthStartDay.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav

internal class MonthStartDayPicked(
    private val scope: CoroutineScope,
    private val settingsBusy: MutableState<String?>,
    private val nav: Nav,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // Indexes start at zero and days start at one, so index 0 saves day 1 and index 27 saves
        // day 28.
        patchMonthStartDay(scope, settingsBusy, nav, i + 1)
    }
}
