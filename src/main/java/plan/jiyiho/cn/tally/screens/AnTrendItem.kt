/*
 * Wraps monthly points, a label and a currency as one analytics list entry; invoking it in a lazy
 * item scope draws them with AnTrendCard.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.core.MonthlyPoint

class AnTrendItem(
    private val points: List<MonthlyPoint>,
    private val label: String,
    private val currency: String
) : AnalyticsScreenItem {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        AnTrendCard(points, label, currency)
    }
}
