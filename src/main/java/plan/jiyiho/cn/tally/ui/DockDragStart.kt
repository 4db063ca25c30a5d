/*
 * Starts a dock drag. It seeds the drag width, index and positions from the pressed cell and the
 * thumb, sets the dragging flag, then interrupts the thumb's running animation. The move and
 * release handlers then work from these seeded values.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drag-start handler: seeds the drag state from the pressed (or committed) cell and the thumb's
 * current position, then interrupts the thumb's running animation.
 */
internal class DockDragStart(
    private val widths: SnapshotStateMap<Int, Dp>, private val current: Int,
    private val thumbLeft: Animatable<Float, AnimationVector1D>, private val scope: CoroutineScope,
    private val pressedIndex: MutableIntState, private val thumbW: State<Dp>,
    private val dragWidth: MutableState<Dp>, private val dragging: MutableState<Boolean>,
    private val dragIndex: MutableIntState, private val dragLeft: MutableFloatState,
    private val dragRaw: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // A negative pressed index clamps to 0 for the width lookup; if that cell has no measured
        // width, the thumb width is used.
        val target = pressedIndex.intValue.coerceAtLeast(0)
        dragWidth.value = widths[target] ?: thumbW.value
        dragging.value = true
        // The index is never below current, e.g. pressed -1 with current 2 gives 2.
        dragIndex.intValue = pressedIndex.intValue.coerceAtLeast(current)
        // Raw and banded offsets both start at the thumb's position, so the first delta moves from
        // there.
        dragLeft.floatValue = thumbLeft.value
        dragRaw.floatValue = thumbLeft.value
        // Animating to the current value cancels the running animation and holds the thumb in
        // place.
        scope.launch { thumbLeft.animateTo(thumbLeft.value) }
    }
}
