/*
 * Shows the assistant's "thinking" state as a lazy-list row: a thinking blob followed by a bubble
 * whose content depends on the current AI mode and on shared state holders. The first
 * ThinkingBubbleContent overload reads only shotReading. It passes visionReading and shotSeconds
 * through to VisionStatusText unread. The second overload has the same name but takes a preview
 * and forwards it, with the other states, to AiEntryStatusContent, using ENTRY when no mode is
 * given.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import plan.jiyiho.cn.tally.ai.AiEntryPreview
import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.ui.Blob
import plan.jiyiho.cn.tally.ui.BlobState
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type
import plan.jiyiho.cn.tally.ui.Text

// Lazy list item showing the thinking blob next to a chat bubble.
@Composable
internal fun LazyItemScope.AiEntryScreenThinkingItem(
mode: AiMode,
scheme: Scheme,
visionReading: MutableState<Boolean>,
shotSeconds: MutableState<Int>,
shotReading: MutableState<Boolean>,
) {
                // animateItem() only exists inside LazyItemScope, which is why this composable is
                // an extension on that scope; it lets the row animate when the list inserts,
                // removes or moves it.
                Row(
                        Modifier.fillMaxWidth().animateItem(),
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.Bottom,
                ) {
                        // Bottom alignment of the row keeps this blob level with the bubble's
                        // lower edge as the bubble grows.
                        Blob(BlobState.THINKING, avatar = ChatAvatar)
                        // These argument types (mode, scheme and three states, no preview) select
                        // the first ThinkingBubbleContent overload.
                        Bubble { ThinkingBubbleContent(mode, scheme, visionReading, shotSeconds, shotReading) }
                }
}

/** 思考气泡里的内容：跳动的点和一行状态；读图时是 [VisionStatusText]。 */
@Composable
internal fun ThinkingBubbleContent(mode: AiMode, scheme: Scheme, visionReading: MutableState<Boolean>, shotSeconds: MutableState<Int>, shotReading: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
        TypingDots(scheme.violet)
        // Reading shotReading.value here makes the bubble recompose when it flips, switching
        // between the vision status and the plain status line.
        if (shotReading.value) VisionStatusText(mode, scheme, visionReading, shotSeconds)
        else Text(
            when {
                // Only ENTRY and INSIGHT have their own wording; any other mode falls to the
                // generic line.
                mode == AiMode.ENTRY -> "正在整理这笔账…"
                mode == AiMode.INSIGHT -> "正在翻账本…"
                else -> "正在想…"
            },
            color = scheme.inkSecondary, fontSize = Type.sm, maxLines = 1,
        )
    }
}

/** 带预览的思考气泡，即 [AiEntryStatusContent]；没有模式时按记账说。 */
@Composable
internal fun ThinkingBubbleContent(
    preview: AiEntryPreview?,
    scheme: Scheme,
    mode: AiMode?,
    loadingModelState: MutableState<Boolean>,
    stoppedState: MutableState<Boolean>,
) = AiEntryStatusContent(preview, scheme, mode ?: AiMode.ENTRY, loadingModelState, stoppedState)
