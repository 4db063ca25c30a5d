/*
 * Handles each horizontal drag delta. It adds the delta to the undamped dragRaw and derives the
 * damped dragLeft within the track. It picks the cell under the thumb's center as dragIndex and
 * forwards the delta to the jelly.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 拖拽中：按横向位移累加 dragRaw，超出控件边界施加橡皮筋阻尼；
 * 同时计算落点格索引。
 */
internal class SegmentedDragUpdate(
    private val density: Density,
    private val options: List<String>,
    private val lefts: SnapshotStateMap<Int, Dp>,
    private val cellWidths: SnapshotStateMap<Int, Dp>,
    private val jelly: CapsuleJelly,
    private val dragWidth: MutableState<Dp>,
    private val dragRaw: MutableFloatState,
    private val dragLeft: MutableFloatState,
    private val dragIndex: MutableIntState,
) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        val widthPx = with(density) { dragWidth.value.toPx() }
        val lastIdx = options.lastIndex
        // The track's right edge is the last cell's left plus its width in dp, converted to px. A
        // cell that has not been measured counts as 0.
        val right = with(density) {
            ((lefts[lastIdx]?.value ?: 0f) + (cellWidths[lastIdx]?.value ?: 0f)).dp.toPx()
        }
        dragRaw.floatValue = dragRaw.floatValue + delta
        // This is clamped so that a thumb wider than the track gets the range 0..0.
        val maxLeft = (right - widthPx).coerceAtLeast(0f)
        // The damping span is 35% of the thumb width, for example 35px for a 100px thumb.
        dragLeft.floatValue = rubberBand(dragRaw.floatValue, 0f, maxLeft, widthPx * 0.35f)
        val center = dragLeft.floatValue + widthPx / 2f
        dragIndex.intValue = nearestCellIndex(center, options.size, lefts, cellWidths, density)
        jelly.drag(delta)
    }
}
