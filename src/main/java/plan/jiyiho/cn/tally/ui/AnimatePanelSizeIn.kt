/*
 * Springs sizeP to 1 at stiffness 246. When reduced is true, damping 1 settles without overshoot;
 * otherwise 0.84 overshoots slightly.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animatePanelSizeIn(
    sizeP: Animatable<Float, AnimationVector1D>,
    reduced: Boolean,
) {
    sizeP.animateTo(1f, spring(dampingRatio = if (!reduced) 0.84f else 1f, stiffness = 246f))
}
