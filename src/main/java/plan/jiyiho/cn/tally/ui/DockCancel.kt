/*
 * Cancels a dock drag by snapping the thumb to the last drag position and then clearing the
 * dragging flag, both inside a coroutine launched on the given scope.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cancel handler: snap the thumb to the drag position and drop the drag state. */
internal class DockCancel(
    private val scope: CoroutineScope, private val thumbLeft: Animatable<Float, AnimationVector1D>,
    private val dragLeft: MutableFloatState, private val dragging: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // snapTo is a suspend call that stops any running thumb animation, so it has to run in
            // the coroutine; the flag is cleared only after the snap.
            thumbLeft.snapTo(dragLeft.floatValue)
            dragging.value = false
        }
    }
}
