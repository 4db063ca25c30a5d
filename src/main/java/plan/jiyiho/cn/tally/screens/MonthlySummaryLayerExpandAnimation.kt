/*
 * Runs the expand animation as one suspend call: it animates the expand value up to 1.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import plan.jiyiho.cn.tally.ui.theme.Ease

// 播放展开动画
internal class MonthlySummaryLayerExpandAnimation(
    private val expand: Animatable<Float, AnimationVector1D>,
) {
    suspend operator fun invoke() {
        // animateTo suspends until the value reaches 1 over 260 milliseconds, and it cancels any
        // animation already running on expand.
        expand.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 260,
                easing = Ease.outQuart,
            ),
        )
    }
}
