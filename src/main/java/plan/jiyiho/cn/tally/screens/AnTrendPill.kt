/*
 * Draws a paper-coloured capsule behind the selected month on a draw scope. Its x position is read
 * from pillX each time it draws, its width is one slot, and it is centred vertically.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import plan.jiyiho.cn.tally.ui.theme.Scheme

// 选中月份背后的 paper 色圆角胶囊，横向位置取自 pillX
internal class AnTrendPill(
    private val scheme: Scheme,
    private val slot: Dp,
    private val pillX: State<Dp>
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        scope.run {
            val fill = scheme.paper
            val px = pillX.value.toPx()
            val py = (size.height - 17.dp.toPx()) / 2f        // 高 17dp，垂直居中
            // The capsule is slot wide, 17dp high and 7dp corner radius. On a 40dp-high scope it
            // starts 11.5dp from the top.
            drawRoundRect(fill, Offset(px, py), Size(slot.toPx(), 17.dp.toPx()), CornerRadius(7.dp.toPx()))
        }
    }
}
