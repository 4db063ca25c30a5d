/*
 * Places a popup just above a fixed anchor rectangle, ignoring the anchorBounds Compose passes in.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class AboveAnchorPositionProvider(
    private val anchor: IntRect,
    private val gap: Int,
) : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Clamps x to keep the popup within the window width; a popup wider than the window pins
        // to x = 0.
        val x = anchor.left.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        val preferredY = anchor.top - gap - popupContentSize.height
        // With no room above (top 40, gap 8, height 100 gives -68), the popup flips below the
        // anchor.
        val y = if (preferredY >= 0) preferredY else anchor.bottom + gap
        return IntOffset(x = x, y = y)
    }
}
