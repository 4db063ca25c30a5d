/*
 * CubicBezierEasing curves for Compose animations. Those whose second control point has a y above
 * 1 (outBack, springSnappy, springMorph) overshoot the target before settling.
 */
package plan.jiyiho.cn.tally.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Named easings.
 */
object Ease {
    val outQuart: CubicBezierEasing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
    val outExpo: CubicBezierEasing = CubicBezierEasing(0.19f, 1f, 0.22f, 1f)
    val outBack: CubicBezierEasing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)
    val springSnappy: CubicBezierEasing = CubicBezierEasing(0.34f, 1.2f, 0.64f, 1f)
    /**
     * Same control points as outQuart, so the two curves are identical.
     */
    val springSmooth: CubicBezierEasing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
    val springMorph: CubicBezierEasing = CubicBezierEasing(0.34f, 1.35f, 0.5f, 1f)
}
