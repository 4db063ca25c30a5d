/*
 * Handles a drag at a local x position over the dock. It moves lightX to the pointer and resets
 * lightFlow to zero. It also sets pressedIndex to the cell that nearestCellIndex picks from the
 * recorded lefts and widths.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class DockPointerDragHandler(
    private val widths: SnapshotStateMap<Int, Dp>,
    private val tabs: List<Pair<String, String>>,
    private val lefts: SnapshotStateMap<Int, Dp>,
    private val density: Density,
    private val lightX: MutableFloatState,
    private val lightFlow: MutableFloatState,
    private val pressedIndex: MutableIntState,
) : (Float) -> Unit {
    override fun invoke(localX: Float) {
        lightX.floatValue = localX
        lightFlow.floatValue = 0f
        // The last tab's width gates the lookup until layout has recorded it. Before then,
        // pressedIndex keeps its previous value.
        if (widths[tabs.lastIndex] != null) {
            pressedIndex.intValue = nearestCellIndex(localX, tabs.size, lefts, widths, density)
        }
    }
}
