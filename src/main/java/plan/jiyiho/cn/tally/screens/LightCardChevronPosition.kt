/*
 * Each call takes the node's bounds in root space and passes their center on. For example, bounds
 * from (10,20) to (30,40) give Offset(20,30).
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

// 把 chevron 在根布局中的中心坐标交给 onChevron。
private class LightCardChevronPosition(
    private val onChevron: (Offset) -> Unit,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        onChevron(coordinates.boundsInRoot().center)
    }
}
