package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

// Scales the panel from its top-left corner; alpha stays 0 for the first tenth
// of sizeP, then ramps linearly to 1.
internal class PanelScaleLayer(
    private val w: Float,
    private val targetW: Float,
    private val h: Float,
    private val targetH: Float,
    private val sizeP: Animatable<Float, AnimationVector1D>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The top-left corner stays fixed while the panel scales.
        graphicsLayer.transformOrigin = TransformOrigin(0f, 0f)
        // targetW and targetH must be nonzero, e.g. w 60, targetW 240 gives 0.25.
        graphicsLayer.scaleX = w / targetW
        graphicsLayer.scaleY = h / targetH
        // sizeP 0.55 gives alpha 0.5; overshoot above 1 clamps to 1.
        graphicsLayer.alpha = ((sizeP.value - 0.10f) / 0.90f).coerceIn(0f, 1f)
    }
}
