/*
 * Pointer-input block that tracks whether the dock is touched. Each gesture sets dockPressed on
 * the first down and clears it once no pointer is pressed.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private class DockPressGestureBlock(
    private val dockPressed: MutableState<Boolean>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.awaitEachGesture {
            // A down already consumed by another handler still counts as a press.
            awaitFirstDown(requireUnconsumed = false)
            dockPressed.value = true
            try {
                // Stay pressed until every pointer has been lifted.
                while (awaitPointerEvent().changes.any { change -> change.pressed }) Unit
            } finally {
                // Because this sits in finally, the flag is also cleared when the gesture is
                // cancelled, so it does not stay true.
                dockPressed.value = false
            }
        }
    }
}
