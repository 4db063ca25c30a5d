/*
 * Moves the hole height Animatable to targetHeight with the morph tween, suspending until the
 * animation finishes.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun animateHoleHeight(
    holeHeight: Animatable<Float, AnimationVector1D>,
    targetHeight: Float,
    morph: TweenSpec<Float>,
) {
    // A later animateTo on the same Animatable cancels this one.
    holeHeight.animateTo(targetHeight, morph)
}
