/*
 * Draws the raised capsule from the current scheme, hold, press and light states, reading each
 * value anew on every draw. The light position is turned into capsule-local x using whichever left
 * edge is live: dragLeft while a drag is running, the animated thumbLeft otherwise.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.drawscope.DrawScope
import plan.jiyiho.cn.tally.ui.theme.Scheme

/**
 * Raised capsule drawn in the scheme's surface and ink colors, lit from the
 * light x relative to the thumb's current left.
 */
class RaisedCapsule(
    private val schemeState: State<Scheme>,
    private val thumbLeft: Animatable<Float, AnimationVector1D>,
    private val held: MutableState<Boolean>,
    private val pressClear: State<Float>,
    private val lightX: MutableFloatState,
    private val dragging: MutableState<Boolean>,
    private val dragLeft: MutableFloatState,
    private val lightFlow: MutableFloatState,
) : (DrawScope) -> Unit {
    override fun invoke(draw: DrawScope) {
        val s = schemeState.value
        // A corner radius of half the height makes both ends fully round at any size. Ink with
        // luminance above 0.5 is passed as the boolean flag. The light offset is lightX minus the
        // live left, so lightX 120 with dragLeft 80 gives 40.
        draw.drawRaisedCapsule(
            CornerRadius(draw.size.height / 2f),
            s.surface,
            s.ink,
            GlassMode.surfaceAlpha,
            held.value,
            s.ink.luminance() > 0.5f,
            pressClear.value,
            lightX.floatValue - if (dragging.value) dragLeft.floatValue else thumbLeft.value,
            lightFlow.floatValue,
        )
    }
}
