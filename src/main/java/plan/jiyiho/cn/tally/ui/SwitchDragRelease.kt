/*
 * Finishes a switch drag by choosing the resulting state, then, in a coroutine, snapping the knob
 * to the drag position and clearing dragging. It then either reports the new state through the
 * latest callback or animates the knob back. The release velocity is stored in shared state and is
 * read and reset to zero only on the settle path.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwitchDragRelease(
    private val travelPx: Float,
    private val checked: Boolean,
    private val scope: CoroutineScope,
    private val releaseVelocity: MutableFloatState,
    private val dragLeft: MutableFloatState,
    private val knobLeft: Animatable<Float, AnimationVector1D>,
    private val latestOnChange: State<(Boolean) -> Unit>,
    private val settleSpec: TweenSpec<Float>,
    private val dragging: MutableState<Boolean>,
) : (Boolean, Boolean, Float) -> Unit {
    override fun invoke(dragged: Boolean, released: Boolean, velocity: Float) {
        releaseVelocity.floatValue = velocity
        // Only a drag that was both dragged and released picks the state by position past the
        // midpoint. For example, travelPx 40 and dragLeft 25 give true. Otherwise the current
        // state is kept.
        val target = if (dragged && released) dragLeft.floatValue > travelPx / 2f else checked
        val committed = target != checked
        scope.launch {
            // Pin the knob where the drag left it, then either report the new state or settle back.
            knobLeft.snapTo(dragLeft.floatValue)
            dragging.value = false
            if (committed) {
                latestOnChange.value(target)
            } else {
                val targetPx = if (checked) travelPx else 0f
                val storedVelocity = releaseVelocity.floatValue
                // Clearing it means a later settle does not reuse this velocity.
                releaseVelocity.floatValue = 0f
                settleThumb(knobLeft, targetPx, settleSpec, storedVelocity)
            }
        }
    }
}
