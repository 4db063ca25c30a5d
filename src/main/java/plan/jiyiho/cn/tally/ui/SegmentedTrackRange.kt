/*
 * Supplies a fixed drag range from 0 to trackPx pixels.
 */
package plan.jiyiho.cn.tally.ui

/** 拖动范围：从 0 到轨道宽度（像素）。 */
internal class SegmentedTrackRange(
    private val trackPx: Float,
) : () -> Pair<Float, Float> {
    override fun invoke(): Pair<Float, Float> = 0f to trackPx
}
