/*
 * Renders the settings search launcher as a lazy-list item, passing onOpenSearch to it unchanged.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect

@Suppress("UNUSED_PARAMETER")
internal class SettingsHomeSearchItem(
    private val onOpenSearch: (Rect) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsSearchLauncher(onOpenSearch = onOpenSearch)
    }
}
