/*
 * Shows the page-level error state for when local data cannot be opened. It reuses EmptyState with
 * a fixed alert icon and title, and a top gap of Space.s6, and shows the caller's message as the
 * body.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.tally.ui.EmptyState
import plan.jiyiho.cn.tally.ui.theme.Space

@Composable
internal fun ErrorPageItem(
    message: String,
) {
    // Only the message differs between uses.
    EmptyState(
        icon = "alert",
        title = "本地数据没能打开",
        body = message,
        modifier = Modifier.padding(top = Space.s6),
    )
}
