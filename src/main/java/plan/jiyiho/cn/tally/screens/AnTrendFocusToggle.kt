/*
 * Flips which month is focused when a point is tapped: tapping the focused month clears the focus.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.MonthlyPoint

internal class AnTrendFocusToggle(
    private val point: MonthlyPoint,
    private val focusKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        focusKey.value = if (focusKey.value == point.key) null else point.key
    }
}
