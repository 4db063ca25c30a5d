/*
 * Layout callback that writes the node's current size into panelSize on every call, so readers of
 * that state see the latest measured size.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

internal class PanelSizeUpdater(
    private val panelSize: MutableState<IntSize>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        panelSize.value = coordinates.size
    }
}
