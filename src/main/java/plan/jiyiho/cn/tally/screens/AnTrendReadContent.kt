package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Content for each AnTrendRead in the animated slot; the colour is read through State on each
 * composition.
 */
internal class AnTrendReadContent(private val readColor: State<Color>) :
    @Composable AnimatedContentScope.(AnTrendRead) -> Unit {
    @Composable override fun AnimatedContentScope.invoke(read: AnTrendRead) {
        // Emphasized reads use W600; otherwise fontWeight is null, keeping the Text default.
        Text(
            read.text,
            color = readColorOf(readColor),
            fontSize = Type.xsPlus,
            fontWeight = if (read.emphasized) FontWeight.W600 else null,
            maxLines = 1
        )
    }
}
