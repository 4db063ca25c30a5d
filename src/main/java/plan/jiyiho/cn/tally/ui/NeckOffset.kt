/*
 * Offset provider that puts content at the neck rectangle's top-left corner, rounded to integers.
 * Density and the rectangle's size are ignored.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import kotlin.math.roundToInt

internal class NeckOffset(
    private val neck: Rect,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset =
        IntOffset(neck.left.roundToInt(), neck.top.roundToInt())
}
