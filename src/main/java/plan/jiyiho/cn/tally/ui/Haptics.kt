/*
 * Two View extensions fire haptic pulses, and a Compose modifier calls the lighter one each time a
 * finger first touches down.
 */
package plan.jiyiho.cn.tally.ui

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView

/** 轻触觉：一次轻震动。 */
fun View.tallyTick() {
    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
}

/** 确认振：比普通轻触更明显的一次震动。 */
fun View.tallyConfirm() {
    performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
}

/**
 * 加在 clickable 之前的 Modifier：按下瞬间（手指一触即发，PointerEventPass.Initial
 * 早于各按钮自己的点击处理）给一次轻 haptic。不改 View 的触感标志，跟随系统设置。
 */
@Composable
fun Modifier.tickOnPress(enabled: Boolean = true): Modifier {
    if (!enabled) return this
    val view = LocalView.current
    // pointerInput is keyed on Unit and so is never restarted; reading the view through this state
    // lets the running loop tick whichever view is current.
    val currentView = rememberUpdatedState(view)
    return this.pointerInput(Unit) {
        awaitEachGesture {
            // With requireUnconsumed false, the tick still fires when another handler has already
            // consumed the down event.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            currentView.value.tallyTick()
        }
    }
}
