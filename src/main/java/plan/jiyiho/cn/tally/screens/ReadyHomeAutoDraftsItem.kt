/*
 * Wraps the auto-drafts card as a lazy list item that draws it with the held navigator.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav

/** The auto-drafts card item. */
internal class ReadyHomeAutoDraftsItem(private val nav: Nav) {
    /**
     * Being an extension operator, the item is called directly inside a LazyItemScope.
     */
    @Composable
    operator fun LazyItemScope.invoke() = AutoDraftsCard(nav)
}
