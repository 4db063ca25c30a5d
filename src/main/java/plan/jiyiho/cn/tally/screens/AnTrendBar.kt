/*
 * Draws one rounded bar of the trend chart, sized from the surrounding box's width and from three
 * animated states. Bar height scales AN_PLOT_HEIGHT by the fraction state, width grows with
 * emphasis, and the fill comes from the colour state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.AnTrendBar(
    emphasis: State<Float>,
    fraction: State<Float>,
    barColor: State<Color>
) {
    // The base width is 56% of the slot, capped at 38dp: a 50dp slot gives 28dp, and an 80dp slot
    // gives 44.8dp, capped to 38dp. Full emphasis of 1 widens the bar by 12%.
    val baseBar = (maxWidth * 0.56f).coerceAtMost(38.dp)
    Box(
        Modifier
            .width(baseBar * (1f + 0.12f * emphasis.value))
            .height((AN_PLOT_HEIGHT * fraction.value).dp)
            .clip(RoundedCornerShape(topStart = 7.dp, topEnd = 7.dp, bottomStart = 3.dp, bottomEnd = 3.dp))
            .background(barColor.value)
    )
}
