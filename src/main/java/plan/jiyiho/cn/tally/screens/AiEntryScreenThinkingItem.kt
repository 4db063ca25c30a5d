package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.ui.Blob
import plan.jiyiho.cn.tally.ui.BlobState
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space

// Lazy list item showing the thinking blob next to a chat bubble.
@Composable
internal fun LazyItemScope.AiEntryScreenThinkingItem(
mode: AiMode,
scheme: Scheme,
visionReading: MutableState<Boolean>,
shotSeconds: MutableState<Int>
) {
                // animateItem is only reachable through the LazyItemScope receiver, so this row
                // animates its placement when list items move, appear or disappear.
                Row(
                        Modifier.fillMaxWidth().animateItem(),
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.Bottom,
                ) {
                        // Blob is emitted before Bubble, so in the Row the avatar sits at the start,
                        // bottom-aligned with the bubble.
                        Blob(BlobState.THINKING, avatar = ChatAvatar)
                        Bubble { ThinkingBubbleContent(mode, scheme, visionReading, shotSeconds) }
                }
}
