/*
 * Graphics-layer block that scales the dock uniformly. It reads dockScale on each call, so both
 * axes share the current value.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

private class DockScaleLayerBlock(
    private val dockScale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = dockScale.value
        graphicsLayer.scaleY = dockScale.value
    }
}
