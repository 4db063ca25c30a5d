/*
 * Shows the in-progress AI reply as a lazy-list row, with a thinking-state blob avatar beside a
 * bubble. The bubble content gets the preview, the mode, and the loading and stopped state
 * holders. Bottom alignment keeps the avatar level with the bubble's lower edge as the bubble
 * grows.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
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

// thinking row: avatar and bubble, bottom-aligned
@Composable
internal fun LazyItemScope.ThinkingRowItem(
    preview: AiEntryPreview?,
    scheme: Scheme,
    mode: AiMode?,
    loadingModelState: MutableState<Boolean>,
    stoppedState: MutableState<Boolean>,
) {
    // animateItem needs LazyItemScope, which is why this function extends it; it animates the
    // row's placement in the list.
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        modifier = Modifier.fillMaxWidth().animateItem()
    ) {
        ThinkingAvatar()
        Bubble {
            ThinkingBubbleContent(preview, scheme, mode, loadingModelState, stoppedState)
        }
    }
}

/** 思考中的头像:处于思考态的小团。 */
@Composable
private fun ThinkingAvatar() {
    Blob(BlobState.THINKING, avatar = ChatAvatar)
}
