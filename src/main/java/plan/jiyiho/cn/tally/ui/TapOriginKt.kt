package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Observes each gesture's first pointer-DOWN without consuming it, so a tap still
 * drives the button AND its position gets recorded in [TapOrigin].
 */
@Composable
internal fun Modifier.tapOriginSink(): Modifier =
  pointerInput(Unit) {
    // Observe without consuming, so the button still gets the tap — this only
    // records where it landed.
    awaitEachGesture {
      // requireUnconsumed = false also catches a down that other handlers already consumed, so
      // taps on buttons still get recorded.
      val down = awaitFirstDown(requireUnconsumed = false)
      TapOrigin.record(down.position)
    }
  }
