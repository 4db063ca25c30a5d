/*
 * Holds the twelve animation and state handles used to collapse the monthly summary layer, so the
 * collapse can be started later as one suspend call. Invoking it forwards every handle, in
 * constructor order, to collapseMonthlySummaryLayer.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import plan.jiyiho.cn.tally.Nav

// 触发收起动画
internal class MonthlySummaryLayerCollapseAction(
    private val reduce: Boolean,
    private val expand: Animatable<Float, AnimationVector1D>,
    private val nav: Nav,
    private val ghostFade: Animatable<Float, AnimationVector1D>,
    private val collapsing: MutableState<Boolean>,
    private val anchor: MutableState<Rect>,
    private val cover: MutableState<Boolean>,
    private val target: MutableState<MonthlySummaryHomeEntry>,
    private val landing: MutableState<Boolean>,
    private val shown: MutableState<Boolean>,
    private val chevron: MutableState<Offset>,
    private val backBox: MutableState<Offset>,
) {
    /**
     * Suspends until collapseMonthlySummaryLayer finishes and returns its result, so it must be
     * called from a coroutine.
     */
    suspend operator fun invoke() = collapseMonthlySummaryLayer(
        reduce,
        expand,
        nav,
        ghostFade,
        collapsing,
        anchor,
        cover,
        target,
        landing,
        shown,
        chevron,
        backBox,
    )
}
