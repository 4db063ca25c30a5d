/*
 * Ends a drag by launching a coroutine that snaps the animated thumb to the last drag position,
 * then clears the pending index to -1 and turns dragging off. The snap has to happen before
 * dragging is cleared, because ThumbOffset switches to the animated left as soon as dragging is
 * false.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DragCommit(
    private val scope: CoroutineScope,
    private val thumbLeft: Animatable<Float, AnimationVector1D>,
    private val dragLeft: MutableFloatState,
    private val pendingIndex: MutableIntState,
    private val dragging: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch { snapThumbAndReset(thumbLeft, dragLeft, pendingIndex, dragging) }
    }
}

private suspend fun snapThumbAndReset(
    thumbLeft: Animatable<Float, AnimationVector1D>,
    dragLeft: MutableFloatState,
    pendingIndex: MutableIntState,
    dragging: MutableState<Boolean>
) {
    // snapTo suspends, so the two resets below run only after thumbLeft already holds the drag
    // position.
    thumbLeft.snapTo(dragLeft.floatValue)
    pendingIndex.intValue = -1
    dragging.value = false
}
