/*
 * Animates the hole radius toward targetRadius with morph; a concurrent animateTo on the same
 * Animatable cancels this call.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun animateHoleRadius(
    holeRadius: Animatable<Float, AnimationVector1D>,
    targetRadius: Float,
    morph: TweenSpec<Float>,
) {
    holeRadius.animateTo(targetRadius, morph)
}
