/*
 * Moves the thumb with each horizontal drag delta and updates the shared drag state. It keeps an
 * unclamped raw offset, rubber-bands it into the visible left edge and picks the cell nearest the
 * thumb centre. It also updates the light position, a smoothed flow value and the capsule jelly.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Drag-move handler: follows the finger with rubber-band ends and tracks the nearest cell. */
internal class DockDragMove(
    private val density: Density, private val tabs: List<Pair<String, String>>,
    private val lefts: SnapshotStateMap<Int, Dp>, private val widths: SnapshotStateMap<Int, Dp>,
    private val jelly: CapsuleJelly, private val dragWidth: MutableState<Dp>,
    private val dragRaw: MutableFloatState, private val dragLeft: MutableFloatState,
    private val dragIndex: MutableIntState, private val lightX: MutableFloatState,
    private val lightFlow: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(dx: Float) {
        val dw = with(density) { dragWidth.value.toPx() }
        val last = tabs.lastIndex
        // Furthest left edge in px is the last cell's right edge minus the drag width; a missing
        // cell entry counts as 0.dp.
        val maxL = with(density) { ((lefts[last] ?: 0.dp) + (widths[last] ?: 0.dp)).toPx() } - dw
        // The raw offset sums every delta without clamping, so the band stretches from the true
        // finger position.
        dragRaw.floatValue = dragRaw.floatValue + dx
        // The band's last argument is 35% of the drag width, e.g. 35 px for a 100 px thumb.
        dragLeft.floatValue = rubberBand(dragRaw.floatValue, 0f, maxL.coerceAtLeast(0f), dw * 0.35f)
        dragIndex.intValue =
            nearestCellIndex(dragLeft.floatValue + dw / 2f, tabs.size, lefts, widths, density)
        // NaN marks an unset light; it is seeded from the raw offset before this delta.
        val baseX = if (lightX.floatValue.isNaN()) dragRaw.floatValue - dx else lightX.floatValue
        lightX.floatValue = baseX + dx
        // Exponential smoothing, e.g. previous 10 and dx 20 give 14.
        lightFlow.floatValue = lightFlow.floatValue * 0.6f + 0.4f * dx
        jelly.drag(dx, 0.03f)
    }
}
