package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

// A tap (down+up, movement within touch slop) closes the panel, even when the
// down was already consumed; every change of the gesture is consumed.
internal suspend fun PointerInputScope.detectTapOutsideToClose(close: () -> Unit) {
    // Restarts after each gesture, so every later tap outside can close again.
    awaitEachGesture {
        watchForTap(close)
    }
}
