/*
 * Builds the drag gesture of a segmented capsule. It measures how far the thumb can travel, then
 * passes dragCapsule one handler object for each gesture phase: track range, hold start, press
 * release, press position, drag start, drag update, drag end and commit. Each handler gets the
 * shared state objects it works on. DragCommit receives the same thumbLeft, dragLeft, pendingIndex
 * and dragging that the end handler gets.
 */
package plan.jiyiho.cn.tally.ui

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope

/**
 * 分段胶囊的拖动手势；可滚动(fit.scroll)时不处理。
 */
internal suspend fun PointerInputScope.segmentedDrag(
    fit: SegFit, boxScope: BoxWithConstraintsScope, density: Density, trackPad: Dp,
    jelly: CapsuleJelly, scope: CoroutineScope, held: MutableState<Boolean>,
    pressedIndex: MutableIntState, cellWidths: SnapshotStateMap<Int, Dp>,
    options: List<String>, lefts: SnapshotStateMap<Int, Dp>, pendingIndex: MutableIntState,
    index: Int, thumbLeft: Animatable<Float, AnimationVector1D>, thumbW: State<Dp>,
    dragWidth: MutableState<Dp>, dragging: MutableState<Boolean>,
    dragIndex: MutableIntState, dragLeft: MutableFloatState, dragRaw: MutableFloatState,
    releaseVelocity: MutableFloatState, view: View,
    latestOnChange: State<(Int) -> Unit>
) {
    // A scrollable fit gets no drag handling at all. The function returns before any pointer input
    // is handled.
    if (fit.scroll) return
    val padPx = with(density) { trackPad.roundToPx() }
    // The thumb's left edge can range over the box width minus the padding on both sides. For
    // example, a maxWidth of 300 px with a 12 px pad gives 276, and a pad wider than half the box
    // is clamped to 0.
    val maxThumbLeft = ((boxScope.constraints.maxWidth - padPx * 2).toFloat().coerceAtLeast(0f))
    // Several handlers receive the same state objects (dragLeft, for example, goes to the drag
    // start, update, end and commit handlers), so they all read and write one shared value rather
    // than separate copies.
    dragCapsule(
        SegmentedTrackRange(maxThumbLeft),
        SegmentedHoldStart(jelly, scope, held),
        SegmentedPressRelease(jelly, scope, held, pressedIndex),
        SegmentedPressAt(cellWidths, options, lefts, density, pressedIndex, pendingIndex),
        SegmentedDragStart(cellWidths, index, thumbLeft, scope, pressedIndex, thumbW, dragWidth, dragging, dragIndex, dragLeft, dragRaw),
        SegmentedDragUpdate(density, options, lefts, cellWidths, jelly, dragWidth, dragRaw, dragLeft, dragIndex),
        SegmentedDragEnd(scope, releaseVelocity, dragIndex, thumbLeft, index, view, latestOnChange, dragLeft, pendingIndex, dragging),
        DragCommit(scope, thumbLeft, dragLeft, pendingIndex, dragging)
    )
}
