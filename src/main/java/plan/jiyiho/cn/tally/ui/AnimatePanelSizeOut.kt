/*
 * Drives sizeP to 0 over duration milliseconds with Ease.outQuart, and suspends until the
 * animation ends or is cancelled.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import plan.jiyiho.cn.tally.ui.theme.Ease

internal suspend fun animatePanelSizeOut(
    sizeP: Animatable<Float, AnimationVector1D>,
    duration: Int,
) {
    sizeP.animateTo(0f, tween(duration, easing = Ease.outQuart))
}
