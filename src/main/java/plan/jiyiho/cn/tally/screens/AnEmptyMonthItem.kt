/*
 * Fills one lazy-list row with an empty card for a month that has no confirmed entries. The title
 * comes from monthFullLabel(label) and the body is fixed text. An add button is attached only when
 * safeOffset is 0.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.monthFullLabel

internal class AnEmptyMonthItem(
    private val label: String,
    private val safeOffset: Int,
    private val nav: Nav
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        val text = "\u8fd9\u4e2a\u6708\u6ca1\u6709\u5df2\u786e\u8ba4\u7684\u4ea4\u6613\u3002\u7528\u4e0a\u65b9\u7bad\u5934\u7ffb\u5230\u6709\u8bb0\u5f55\u7684\u6708\u4efd\u3002"
        val title = monthFullLabel(label)
        // The add button is only offered for the current month.
        val isCurrentMonth = safeOffset == 0
        // For any nonzero offset the action is null, so AnEmptyCard gets no button at all.
        val action: (@Composable () -> Unit)? = if (isCurrentMonth) { { AnMonthAddButtonContent(nav)() } } else null
        AnEmptyCard(
            title = title,
            body = text,
            action = action,
        )
    }
}
