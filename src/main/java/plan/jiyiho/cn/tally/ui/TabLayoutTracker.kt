/*
 * On each layout pass, records the tab's left and width in dp into maps keyed by tab index. For
 * the "receipt" and "chart" icons it also stores the root bounds in TourTargets; other icons store
 * nothing there.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class TabLayoutTracker(
    private val density: Density,
    private val lefts: SnapshotStateMap<Int, Dp>,
    private val index: Int,
    private val widths: SnapshotStateMap<Int, Dp>,
    private val icon: String,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(c: LayoutCoordinates) {
        // Pixels are converted to dp by dividing by density, so 300px at density 2.5 becomes
        // 120dp.
        val l = (c.positionInParent().x / density.density).dp
        val w = (c.size.width / density.density).dp
        // The maps are written only when a value changes, so layout passes with the same geometry
        // leave them untouched.
        if (lefts[index] != l) lefts[index] = l
        if (widths[index] != w) widths[index] = w
        // Guided tour: the Transactions (receipt) / Analytics (chart) tab frame
        // in root coords.
        if (icon == "receipt") TourTargets.transactions = c.boundsInRoot()
        else if (icon == "chart") TourTargets.analytics = c.boundsInRoot()
    }
}
