package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.theme.Space

/**
 * Lazy list item that places the auto-entry settings inside a card with s4 padding.
 */
@Composable
internal fun LazyItemScope.AutoEntryItem(nav: Nav) {
    Card(padding = Space.s4) {
        AutoEntryContent(nav)
    }
}
