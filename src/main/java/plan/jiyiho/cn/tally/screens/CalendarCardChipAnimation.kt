/*
 * Moves the chip to the target offset and does nothing when the target is null. It jumps instantly
 * on first placement, or when range.start differs from the recorded chipMonth, and records both
 * values; otherwise it tweens over 260 ms.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import plan.jiyiho.cn.tally.core.TimeRange
import plan.jiyiho.cn.tally.ui.theme.Ease

internal suspend fun animateChipToTarget(
    target: Offset?,
    range: TimeRange,
    chip: Animatable<Offset, AnimationVector2D>,
    chipPlaced: MutableState<Boolean>,
    chipMonth: MutableState<Long>,
) {
    val endTarget = target ?: return
    val crossMonth = !chipPlaced.value || chipMonth.value != range.start
    when {
        crossMonth -> {
            // These are recorded before snapping, so the next call with the same start animates.
            chipMonth.value = range.start
            chipPlaced.value = true
            chip.snapTo(endTarget)
        }
        else -> chip.animateTo(endTarget, tween(260, easing = Ease.outQuart))
    }
}
