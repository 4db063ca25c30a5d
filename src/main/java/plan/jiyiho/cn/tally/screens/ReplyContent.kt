/*
 * Chooses how a reply bubble's body is drawn. Empty text means nothing has arrived yet, so a
 * typing indicator and a stop control appear. Non-empty text goes through WipeText when fresh is
 * true and appears as plain Text otherwise. canned reaches only WipeText's typing flag, and
 * stopped is handed to StopReplyAction to set.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

// 回复气泡正文：还没有字时显示打字点 + 取消；有字时按 fresh 决定逐字揭示/直接显示。
@Composable
private fun ReplyContent(
    item: AiChatItem,
    fresh: Boolean,
    scheme: Scheme,
    canned: Boolean,
    stopped: MutableState<Boolean>,
) {
    val reply = item as AiChatItem.Reply
    // While the text stays empty, the bubble remains in this waiting branch.
    if (reply.text.isEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            TypingDots(scheme.violet)
            // 取消：手动叫停，标记 stopped 并取消引擎。
            val onStop = remember { StopReplyAction(stopped) }
            Text("取消", color = scheme.violetDeep, fontSize = Type.xs,
                modifier = Modifier.pressable(onClick = onStop))
        }
    } else if (fresh) {
        // Uses the same colour, size and 1.6× line height as the plain branch, so both branches
        // draw the text at the same size.
        WipeText(reply.text, scheme.ink, Type.sm, (Type.sm.value * 1.6f).sp, typing = canned)
    } else {
        Text(reply.text, color = scheme.ink, fontSize = Type.sm, lineHeight = (Type.sm.value * 1.6f).sp)
    }
}
