/*
 * Supplies the track range as the pair from 0 to trackPx.
 */
package plan.jiyiho.cn.tally.ui

internal class DockTrackRangeProvider(
    private val trackPx: Float,
) : () -> Pair<Float, Float> {
    override fun invoke(): Pair<Float, Float> = 0f to trackPx
}
