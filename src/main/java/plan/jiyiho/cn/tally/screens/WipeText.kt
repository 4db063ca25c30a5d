/*
 * Shows a growing prefix of the text, driven by a counter that a coroutine advances.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import kotlinx.coroutines.delay
import plan.jiyiho.cn.tally.ui.Text

/** 新回复逐字显出;[typing] 为 false 时一次显示全文。 */
@Composable
internal fun WipeText(text: String, color: Color, fontSize: TextUnit, lineHeight: TextUnit, typing: Boolean = false) {
    // The counter resets whenever text changes. With typing false it starts at the full length, so
    // the loop below has nothing to do.
    var shown by remember(text) { mutableIntStateOf(if (typing) 0 else text.length) }
    // Restarts when text or typing changes and counts up to the text length one step every 18 ms;
    // 100 characters take about 1.8 s.
    LaunchedEffect(text, typing) {
        while (shown < text.length) {
            delay(18)
            shown++
        }
    }
    Text(text.take(shown), color = color, fontSize = fontSize, lineHeight = lineHeight)
}
