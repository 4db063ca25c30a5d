/*
 * Returns the track's horizontal pixel range, from 0 to trackWidth converted with the supplied
 * density.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density

internal class SwitchTrackRange(
    private val density: Density,
    private val trackWidth: Dp,
) : () -> Pair<Float, Float> {
    override fun invoke(): Pair<Float, Float> =
        0f to with(density) { trackWidth.toPx() }
}
