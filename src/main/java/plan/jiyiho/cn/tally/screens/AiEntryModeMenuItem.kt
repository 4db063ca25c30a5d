/*
 * Renders one mode-menu entry by passing its gesture, mode, index and pick callback to
 * AiModeMenuContent.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.ui.MenuGesture

@Composable
private fun ColumnScope.AiEntryModeMenuItem(
    modeGesture: MenuGesture,
    mode: AiMode,
    index: Int,
    pick: (Int) -> Unit,
    onAction: () -> Unit,
) {
    AiModeMenuContent(modeGesture, mode, index, pick)
}
