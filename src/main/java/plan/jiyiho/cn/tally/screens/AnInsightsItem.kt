/*
 * Wraps a list of AnInsight values as one analytics list entry that renders them through
 * AnInsightsCard.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AnInsightsItem(private val insights: List<AnInsight>) : AnalyticsScreenItem {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        AnInsightsCard(insights)
    }
}
