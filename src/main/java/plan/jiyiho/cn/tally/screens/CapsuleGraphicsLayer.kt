/*
 * Scales a capsule layer by a press factor, stretching it horizontally only 60% as much as
 * vertically.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

private class CapsuleGraphicsLayer(
    private val pressScale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(drawBackdrop: GraphicsLayerScope) {
        // For example, pressScale 1.1 gives scaleX 1.06 and scaleY 1.1.
        drawBackdrop.scaleX = 1f + (pressScale.value - 1f) * 0.6f
        drawBackdrop.scaleY = pressScale.value
    }
}
