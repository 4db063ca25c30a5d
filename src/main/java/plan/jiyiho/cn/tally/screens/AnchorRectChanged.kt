/*
 * Records where a laid-out element sits in the window, for use as an anchor rectangle.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.roundToIntRect

private class AnchorRectChanged(
    private val anchorRectState: MutableState<IntRect>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // boundsInWindow gives float pixel bounds, and roundToIntRect rounds them to whole pixels
        // to fit the IntRect state.
        anchorRectState.value = coords.boundsInWindow().roundToIntRect()
    }
}
