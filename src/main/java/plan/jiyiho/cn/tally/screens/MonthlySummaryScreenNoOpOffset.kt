/*
 * Offset callback that ignores the position and does nothing.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.geometry.Offset

// 忽略位置的空回调
internal object MonthlySummaryScreenNoOpOffset : (Offset) -> Unit {
    override fun invoke(position: Offset) = Unit
}
