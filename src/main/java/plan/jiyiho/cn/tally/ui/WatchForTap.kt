/*
 * Follows one pointer from its first down and consumes every change. It calls close only if the
 * pointer lifts or vanishes without ever leaving touch slop.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.watchForTap(close: () -> Unit) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var moved = false
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        // moved never resets, so a drag that goes past the slop and comes back still does not
        // close.
        if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
            moved = true
        }
        change.consume()
        if (!change.pressed) {
            break
        }
    }
    if (!moved) {
        close()
    }
}
