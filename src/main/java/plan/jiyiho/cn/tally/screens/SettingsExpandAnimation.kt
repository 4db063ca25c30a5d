/*
 * Suspends while a settings expand progress animates to 1f over 260 ms with an out-quart ease, or
 * jumps there at once when reduceMotion is set.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import plan.jiyiho.cn.tally.ui.theme.Ease

internal suspend fun animateSettingsExpand(
  expand: Animatable<Float, AnimationVector1D>,
  reduceMotion: Boolean,
) {
  expand.animateTo(
    targetValue = 1f,
    animationSpec = tween(if (reduceMotion) 0 else 260, easing = Ease.outQuart),
  )
}
