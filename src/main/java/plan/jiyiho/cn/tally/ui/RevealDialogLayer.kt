/*
 * Reads the reveal animation's current value each time the layer block runs and turns it into the
 * layer's origin, scale and translation.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

// Grows the dialog from 90% scale and shifts it from the pivot side toward the center as reveal goes to 1.
internal class RevealDialogLayer(
    private val reveal: Animatable<Float, AnimationVector1D>,
    private val fx: Float,
    private val fy: Float,
    private val pivot: Offset?,
    private val boxWithConstraints: BoxWithConstraintsScope
) : Function1<GraphicsLayerScope, Unit> {
  override operator fun invoke(layer: GraphicsLayerScope) {
    val t = reveal.value
    layer.transformOrigin = TransformOrigin(fx, fy)
    // Scale is linear in t: 0.9 at t=0, 0.95 at t=0.5, 1.0 at t=1.
    layer.scaleX = 0.9f + 0.1f * t
    layer.scaleY = 0.9f + 0.1f * t
    if (pivot != null) {
      // Pivot offset from the center of the max constraints, e.g. pivot x 100 with maxWidth 400
      // gives dx -100.
      val dx = pivot.x - boxWithConstraints.constraints.maxWidth / 2f
      val dy = pivot.y - boxWithConstraints.constraints.maxHeight / 2f
      // Starts at a tenth of that offset (-10 px) and shrinks to zero at t=1.
      layer.translationX = 0.1f * (1 - t) * dx
      layer.translationY = 0.1f * (1 - t) * dy
    }
  }
}
