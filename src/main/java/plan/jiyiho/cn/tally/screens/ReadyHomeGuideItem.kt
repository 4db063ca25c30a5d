package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav

/** The guide card item, given the archived count. */
internal class ReadyHomeGuideItem(
    private val nav: Nav,
    private val data: HomeComputed,
) {
    /**
     * Only the archived count from the computed home data reaches the card.
     */
    @Composable
    operator fun LazyItemScope.invoke() = GuideCard(nav, data.archivedCount)
}
