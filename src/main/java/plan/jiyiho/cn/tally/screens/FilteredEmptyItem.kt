/*
 * Draws the list item shown when active filters match nothing, picking a favourites-specific
 * message or a general one. Both offer a ghost button that runs the caller's clearFilters.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.EmptyState
import plan.jiyiho.cn.tally.ui.theme.Space

/** Empty state when filters are active but nothing matches. */
internal class FilteredEmptyItem(private val filters: TransactionFilters, private val clearFilters: () -> Unit) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // favoriteOnly takes priority, so when it is set the other active filters do not change the
    // message.
    if (filters.favoriteOnly) {
      // The favourites-only filter gets its own empty state.
      EmptyState(icon = "star", title = "还没有收藏的账单", body = "点开任一笔交易，在详情里收藏，之后就能在这里快速找到。",
          modifier = Modifier.padding(bottom = Space.s4)) {
        Button(label = "清除筛选", onClick = clearFilters, tone = BtnTone.GHOST)
      }
    }
    else {
      // Covers every other filter combination and suggests widening the time range.
      EmptyState(icon = "filter", title = "没有符合条件的交易", body = "当前筛选条件下暂无记录，试试放宽时间范围或清除筛选。", modifier =
          Modifier.padding(bottom = Space.s4)) {
        Button(label = "清除筛选", onClick = clearFilters, tone = BtnTone.GHOST)
      }
    }
  }
}
