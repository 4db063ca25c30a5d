/*
 * Tweens the hole width Animatable to targetWidth using morph, so its duration and easing follow
 * whatever spec the caller passes.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun animateHoleWidth(
    holeWidth: Animatable<Float, AnimationVector1D>,
    targetWidth: Float,
    morph: TweenSpec<Float>,
) {
    holeWidth.animateTo(targetWidth, morph)
}
