/*
 * On a press at x, maps x to the nearest cell and stores it as both pressedIndex and pendingIndex.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/** 按下：记录按压索引并设定待选中索引。 */
internal class SegmentedPressAt(
    private val cellWidths: SnapshotStateMap<Int, Dp>,
    private val options: List<String>,
    private val lefts: SnapshotStateMap<Int, Dp>,
    private val density: Density,
    private val pressedIndex: MutableIntState,
    private val pendingIndex: MutableIntState,
) : (Float) -> Unit {
    override fun invoke(x: Float) {
        // This runs only once the last cell has a measured width. Before that, a press leaves both
        // indices unchanged.
        if (cellWidths[options.lastIndex] != null) {
            val idx = nearestCellIndex(x, options.size, lefts, cellWidths, density)
            pressedIndex.intValue = idx
            pendingIndex.intValue = pressedIndex.intValue
        }
    }
}
