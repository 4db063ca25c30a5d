/*
 * Converts a slider fraction into a horizontal pixel offset for the knob within its box, returned
 * as a Density-taking lambda.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class TuneSliderKnobOffset(
    private val boxScope: BoxWithConstraintsScope,
    private val knobPx: Float,
    private val fraction: Float,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset =
        IntOffset(
            ((boxScope.constraints.maxWidth - knobPx) * fraction).roundToInt(),
            0,
        )
}
