/*
 * Draws a numeric detail value such as a date or time in secondary ink at the small type size.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Type

/** 详情里的日期、时间一类数字值。 */
@Composable
internal fun NumText(text: String) {
    Text(text, color = s.inkSecondary, fontSize = Type.sm)
}
