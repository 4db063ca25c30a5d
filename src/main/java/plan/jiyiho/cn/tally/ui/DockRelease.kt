package plan.jiyiho.cn.tally.ui

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Release handler: records the release velocity, snaps the thumb to the drag position, then commits or cancels. */
internal class DockRelease(
    private val scope: CoroutineScope, private val releaseVelocity: MutableFloatState,
    private val dragIndex: MutableIntState, private val thumbLeft: Animatable<Float, AnimationVector1D>,
    private val current: Int, private val view: View,
    private val latestOnSelect: State<(Int) -> Unit>,
    private val dragLeft: MutableFloatState, private val dragging: MutableState<Boolean>,
) : (Boolean, Boolean, Float) -> Unit {
    override fun invoke(completed: Boolean, inside: Boolean, vx: Float) {
        releaseVelocity.floatValue = vx
        // Captured now, so moves before the coroutine runs can't change the selected cell.
        val dropIdx = dragIndex.intValue
        scope.launch {
            // Snap the thumb to where the drag left it; select the drop cell only if it differs.
            thumbLeft.snapTo(dragLeft.floatValue)
            // Selection and tick happen only for a completed release inside the dock onto a
            // different cell.
            if (completed && inside && dropIdx != current) {
                view.tallyTick()
                // Read at call time so the newest callback runs.
                latestOnSelect.value(dropIdx)
            }
            // Cleared last, so the thumb already sits at the drag position when dragging ends.
            dragging.value = false
        }
    }
}
