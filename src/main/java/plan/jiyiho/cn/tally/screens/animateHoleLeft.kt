/*
 * Tweens the hole's left-edge Animatable to targetLeft, suspending the calling coroutine until the
 * animation ends.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun animateHoleLeft(
    holeLeft: Animatable<Float, AnimationVector1D>,
    targetLeft: Float,
    morph: TweenSpec<Float>,
) {
    holeLeft.animateTo(targetLeft, morph)
}
