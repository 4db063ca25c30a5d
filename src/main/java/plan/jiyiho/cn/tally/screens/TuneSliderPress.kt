/*
 * Follows a single pointer from its first down and classifies the gesture as a tap, a horizontal
 * drag or a vertical scroll. Taps and drags report values through seek. pressedState stays true
 * for the whole gesture.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.ranges.ClosedFloatingPointRange

internal suspend fun AwaitPointerEventScope.handleTuneSliderPress(
    pressedState: MutableState<Boolean>,
    knobPx: Float,
    pointerScope: PointerInputScope,
    onValueChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
) {
    // Passing requireUnconsumed = false lets a press start even when another handler has already
    // consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    pressedState.value = true
    try {
        val slop = viewConfiguration.touchSlop
        var dragged = false
        while (true) {
            // Only the pointer that went down is tracked, and the loop ends if that pointer is
            // missing from an event.
            val moved = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            if (dragged) {
                if (!moved.pressed) break
                seek(knobPx, pointerScope, onValueChange, range, moved.position.x)
                moved.consume()
                continue
            }
            // Before dragging starts, a change consumed by another handler hands the gesture over.
            if (moved.isConsumed) break
            // A release before passing the slop counts as a tap on the track.
            if (!moved.pressed) {
                seek(knobPx, pointerScope, onValueChange, range, moved.position.x)
                break
            }
            val shift = moved.position.x - down.position.x
            val liftY = abs(moved.position.y - down.position.y)
            // Mostly vertical movement is left to the enclosing scroll.
            if (liftY > slop && liftY > abs(shift)) break
            // Horizontal travel past the slop starts a drag. After that, each move seeks and
            // consumes the change.
            if (abs(shift) > slop) {
                seek(knobPx, pointerScope, onValueChange, range, moved.position.x)
                moved.consume()
                dragged = true
            }
        }
    } finally {
        // Runs on release and also on cancellation, so the pressed look never sticks.
        pressedState.value = false
    }
}

/** Moves the value to the pointer x: the knob centre spans the track minus one knob width. */
private fun seek(
    knobPx: Float,
    pointerScope: PointerInputScope,
    onValueChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    x: Float,
) {
    val span = (pointerScope.size.width - knobPx).coerceAtLeast(1f)
    // Width 300, knob 40 and x 170 give span 260 and fraction 150/260 ≈ 0.58, which maps to about
    // 5.8 on a 0..10 range.
    val fraction = ((x - knobPx / 2f) / span).coerceIn(0f, 1f)
    onValueChange(range.start + (range.endInclusive - range.start) * fraction)
}
