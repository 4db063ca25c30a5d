/*
 * Keeps holding true while a press lasts, from its start until the finger lifts or the gesture is
 * cancelled.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class HoldToClearRowPressAction(
    private val holding: MutableState<Boolean>
) {
    suspend fun PressGestureScope.invoke(offset: Offset) {
        holding.value = true
        try {
            tryAwaitRelease()
        } finally {
            holding.value = false
        }
    }
}
