/*
 * Begins a drag by marking dragging and seeding dragLeft from the knob's current animated
 * position. SwitchDragMove then adds deltas starting from where the knob actually is.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class SwitchDragStart(
    private val knobLeft: Animatable<Float, AnimationVector1D>,
    private val dragging: MutableState<Boolean>,
    private val dragLeft: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        dragging.value = true
        dragLeft.floatValue = knobLeft.value
    }
}
