/*
 * Draws the list item shown when no transactions exist: an empty-state card whose button starts a
 * new entry through the navigator.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.EmptyState
import plan.jiyiho.cn.tally.ui.theme.Space

/** Empty state when nothing has been logged yet. */
internal class EmptyAllItem(private val nav: Nav) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    EmptyState(icon = "receipt", title = "还没有任何交易", body = "记下第一笔收入或支出，这里会按天列出你的全部流水。", modifier =
        Modifier.padding(bottom = Space.s4)) {
      // Keying remember on nav keeps the same action instance across recompositions until nav
      // changes.
      Button(label = "记一笔", onClick = remember(nav) { AnStartEntryAction(nav) }, icon = "plus")
    }
  }
}
