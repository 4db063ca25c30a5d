/*
 * Suspends while the hole's top Animatable runs the morph tween to targetTop.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun animateHoleTop(
    holeTop: Animatable<Float, AnimationVector1D>,
    targetTop: Float,
    morph: TweenSpec<Float>,
) {
    // Holds the caller's coroutine until the animation finishes or is cancelled.
    holeTop.animateTo(targetTop, morph)
}
