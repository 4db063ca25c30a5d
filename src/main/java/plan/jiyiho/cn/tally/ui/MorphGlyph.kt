/*
 * Describes one glyph's start and target x and alpha, starting vertical scale and offset, and
 * delay.
 */
package plan.jiyiho.cn.tally.ui

internal data class MorphGlyph(
    val id: String, val char: String,
    val startX: Float, val targetX: Float,
    val startAlpha: Float, val targetAlpha: Float,
    val startScaleY: Float, val startY: Float,
    val delayMillis: Long,
)
