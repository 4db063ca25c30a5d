/*
 * Tracks one dock touch: it sets dockPressed on the first down, sets held when the touch lands
 * within the cell starting at leftPx, and waits until no pointer is pressed.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import androidx.compose.foundation.gestures.awaitFirstDown

internal suspend fun AwaitPointerEventScope.trackDockGesture(
    leftPx: Float,
    cellPx: Float,
    dockPressed: MutableState<Boolean>,
    held: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    dockPressed.value = true
    val x = down.position.x
    // The range includes both ends: with leftPx 100 and cellPx 60, any x from 100 to 160 counts.
    held.value = x in leftPx..(leftPx + cellPx)
    try {
        var e = awaitPointerEvent()
        while (e.changes.any { it.pressed }) e = awaitPointerEvent()
    } finally {
        held.value = false
        dockPressed.value = false
    }
}
