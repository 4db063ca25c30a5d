/*
 * Applies the press scale state to a graphics layer, reading it on each call.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

private class DockDemoPressScaleLayer(
    private val pressScale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layerScope: GraphicsLayerScope) {
        val s = pressScale.value
        // X moves only 60% as far: s 0.9 gives 0.94 wide and 0.9 tall.
        layerScope.scaleX = 1f + (s - 1f) * 0.6f
        layerScope.scaleY = s
    }
}
