/*
 * Shows one reading of the trend as single-line text, coloured from the animated state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Type

@Composable
internal fun AnimatedContentScope.AnTrendReadContent(readColor: State<Color>, read: AnTrendRead) {
    // The weight is W600 only for emphasized readings. Otherwise null is passed.
    Text(
        read.text,
        color = readColor.value,
        fontSize = Type.xsPlus,
        fontWeight = if (read.emphasized) FontWeight.W600 else null,
        maxLines = 1
    )
}
