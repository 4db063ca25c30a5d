/*
 * Adapts the analytics month header to an integer month offset, and reports data only once loading
 * is done and transactions exist.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.core.Transaction

@Composable
internal fun LazyItemScope.AnalyticsHeadItem(
  label: String,
  safeOffset: Int,
  bounds: AnMonthBounds,
  loading: Boolean,
  live: List<Transaction>,
  setOffset: (Int) -> Unit,
) {
  AnHead(
    label = label,
    offset = safeOffset,
    bounds = bounds,
    hasData = !loading && live.isNotEmpty(),
    onPrev = { setOffset((safeOffset + 1).coerceAtMost(bounds.past)) },
    onNext = { setOffset((safeOffset - 1).coerceAtLeast(-bounds.future)) },
    onNow = { setOffset(0) },
  )
}
