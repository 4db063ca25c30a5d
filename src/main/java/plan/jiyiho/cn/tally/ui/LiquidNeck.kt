package plan.jiyiho.cn.tally.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.abs
import kotlin.math.pow

/**
 * Pure geometry for the neck between two adjacent tabs.
 *
 * A neck only forms while the gap between the tabs is below [reachPx]; it
 * thickens as the gap closes. [insetPx] extends the bridge into both tabs.
 */
internal object LiquidNeck {

    /**
     * The bridge rectangle between [a] and [b], or null if they are too far apart
     * for a neck to form.
     */
    fun rect(
        a: Rect,
        b: Rect,
        reachPx: Float,
        maxThicknessPx: Float,
        insetPx: Float,
    ): Rect? {
        // Non-positive reach or thickness means no neck; this also keeps gap / reachPx from
        // dividing by zero.
        if (reachPx <= 0f || maxThicknessPx <= 0f) return null
        val gap = b.left - a.right            // horizontal distance (negative = overlap)
        // Touching tabs (gap 0) get the full thickness; overlapping tabs or those at reachPx or
        // beyond get none.
        if (gap < 0f || gap >= reachPx) return null

        val cyA = (a.top + a.bottom) / 2f
        val cyB = (b.top + b.bottom) / 2f
        val alignRange = maxThicknessPx + minOf(a.height, b.height) / 2f
        // Centres may differ by at most maxThicknessPx plus half the shorter tab's height.
        if (abs(cyB - cyA) > alignRange) return null

        // Thickness tracks how close the tabs are, with a gentle ease:
        // 0 at reach -> full at gap 0.
        val linear = (1f - gap / reachPx)
        // The 0.6 power thickens quickly once in reach: gap at 75% of reach gives linear 0.25,
        // eased about 0.435, so 20px max becomes about 8.7px.
        val eased = linear.pow(0.6f)
        val thickness = eased * maxThicknessPx
        if (thickness < 0.5f) return null                 // below half a pixel: no bridge

        val cy = (cyA + cyB) / 2f
        val left = a.right - insetPx
        val right = b.left + insetPx
        // Span is gap plus twice insetPx, so only a negative inset deeper than half the gap
        // empties it.
        if (right - left <= 0f) return null
        val half = thickness / 2f
        return Rect(left = left, top = cy - half, right = right, bottom = cy + half)
    }

    /**
     * The vertical twin of [rect]. [upper] is the higher tab, [lower] the one under it.
     * They must (near-)horizontally overlap: the smaller tab's centre lies within
     * [maxThicknessPx] of the larger tab's horizontal span. The neck spans the vertical gap.
     */
    fun rectVertical(
        upper: Rect,
        lower: Rect,
        reachPx: Float,
        maxThicknessPx: Float,
        insetPx: Float,
    ): Rect? {
        if (reachPx <= 0f || maxThicknessPx <= 0f) return null
        val gap = lower.top - upper.bottom        // vertical distance (negative = overlap)
        if (gap < 0f || gap >= reachPx) return null

        // Equal widths take upper as the small tab.
        val small = if (upper.width <= lower.width) upper else lower
        val large = if (upper.width <= lower.width) lower else upper
        // horizontal alignment: the small tab's centre within the large tab's x-span
        if (small.center.x < large.left - maxThicknessPx ||
            small.center.x > large.right + maxThicknessPx
        ) return null

        val thickness = maxThicknessPx * (1f - gap / reachPx).pow(0.6f)
        if (thickness < 0.5f) return null

        val top = upper.bottom - insetPx
        val bottom = lower.top + insetPx
        if (bottom - top <= 0f) return null
        val half = thickness / 2f
        // The neck is centred on the narrower tab's centre so it stays within that tab's width.
        return Rect(
            left = small.center.x - half, top = top,
            right = small.center.x + half, bottom = bottom,
        )
    }

    /** The pinch point between the tab centres. */
    fun center(a: Rect, b: Rect): Offset = Offset(
        x = (a.right + b.left) / 2f,
        y = (((a.top + a.bottom) / 2f) + ((b.top + b.bottom) / 2f)) / 2f,
    )
}
