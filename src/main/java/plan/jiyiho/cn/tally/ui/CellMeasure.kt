/*
 * Records a cell's left edge and width, converted from pixel layout coordinates to dp, into two
 * shared snapshot maps keyed by the cell's index, and is used as a layout-positioned callback.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

class CellMeasure(
    private val density: Density,
    private val lefts: SnapshotStateMap<Int, Dp>,
    private val index: Int,
    private val cellWidths: SnapshotStateMap<Int, Dp>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(c: LayoutCoordinates) {
        val left = with(density) { c.positionInParent().x.toDp() }
        val width = with(density) { c.size.width.toDp() }
        // Writing only when a value differs leaves the maps untouched on layout passes where the
        // cell did not move or resize.
        if (lefts[index] != left) lefts[index] = left
        if (cellWidths[index] != width) cellWidths[index] = width
    }
}
