/*
 * Paints the chart's background grid and an optional average line on a draw scope. Values map to
 * height by dividing by axis.top.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.ui.theme.Scheme

// 4 道水平刻度线（顶部实线，其余虚线）+ 均值高度处的虚线
internal class AnTrendGrid(
    private val scheme: Scheme,
    private val average: Long,
    private val axis: AnAxis
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        scope.run {
            val w = size.width; val h = size.height
            val dash = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 5.dp.toPx()), 0f)
            repeat(4) { i ->
                val y = h * i / 3f
                drawLine(
                    if (i == 0) scheme.border else scheme.divider.copy(alpha = 0.75f),
                    Offset(0f, y), Offset(w, y),
                    1.dp.toPx(), pathEffect = if (i == 0) null else dash
                )
            }
            // Both checks must pass, so a zero axis top never reaches the division below.
            if (average > 0 && axis.top > 0) {
                // Heights are measured up from the bottom: average 50 with axis.top 200 and height
                // 300 gives y = 225.
                val avgY = h - (average.toFloat() / axis.top) * h
                drawLine(scheme.inkTertiary.copy(alpha = 0.78f), Offset(0f, avgY), Offset(w, avgY), 1.dp.toPx(), pathEffect = dash)
            }
        }
    }
}
