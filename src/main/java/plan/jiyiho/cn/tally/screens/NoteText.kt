/*
 * Draws a note bubble's text in secondary ink at the small type size.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Type

// 提示气泡正文：灰色 sm 字，1.6 倍行距。
@Composable
private fun NoteText(item: AiChatItem, scheme: Scheme) {
    // Line height is 1.6 × the font size, so a 14 sp size would give 22.4 sp. A non-Note item
    // makes the cast throw.
    Text(
        (item as AiChatItem.Note).text, color = scheme.inkSecondary,
        fontSize = Type.sm, lineHeight = (Type.sm.value * 1.6f).sp,
    )
}
