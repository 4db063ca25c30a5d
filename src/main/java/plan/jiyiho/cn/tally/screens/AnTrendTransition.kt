/*
 * Builds the animation used when the trend reading changes. The new reading fades and slides in
 * vertically while the old one fades and slides out, then both are combined with an unclipped size
 * change.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.IntOffset
import plan.jiyiho.cn.tally.ui.theme.Ease

// 读数切换：淡入+纵向滑入，淡出+纵向滑出；reduced 时时长为 0
internal class AnTrendTransition(private val reduced: Boolean) :
    (AnimatedContentTransitionScope<AnTrendRead>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<AnTrendRead>): ContentTransform {
        // Fade and slide need separate tween specs because one animates Float and the other
        // IntOffset. Both last 180 ms, or 0 when reduced.
        val enter = tween<Float>(if (reduced) 0 else 180, easing = Ease.outQuart)
        val slide = tween<IntOffset>(if (reduced) 0 else 180, easing = Ease.outQuart)
        // Exit runs at 120 ms, shorter than the 180 ms entry. The old reading moves by
        // AnTrendSlideOutTarget, a third of its height upward.
        val transform = (fadeIn(enter) + slideInVertically(slide, AnTrendSlideInTarget)) togetherWith
                (fadeOut(tween<Float>(if (reduced) 0 else 120, easing = Ease.outQuart)) +
                        slideOutVertically(tween<IntOffset>(if (reduced) 0 else 120, easing = Ease.outQuart), AnTrendSlideOutTarget))
        // The with(scope) block brings the scope's using extension into reach. clip = false lets
        // content draw past the bounds while the size animates.
        return with(scope) { transform using SizeTransform(clip = false) }
    }
}
