/*
 * Applies one scale state to both axes of a graphics layer, reading it inside the layer block.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class TuneSliderScaleLayer(
    private val scale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = scale.value
        graphicsLayer.scaleY = scale.value
    }
}
