/*
 * Offset provider that ignores density and rounds left and top to the nearest integers, so (12.5,
 * 3.4) gives (13, 3).
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import kotlin.math.roundToInt

internal class FixedOffset(
    private val left: Float,
    private val top: Float,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset =
        IntOffset(left.roundToInt(), top.roundToInt())
}
