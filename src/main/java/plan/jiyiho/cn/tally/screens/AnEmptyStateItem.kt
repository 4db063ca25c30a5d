/*
 * Fills one lazy-list row with an empty card whose title and body are fixed text. It always
 * attaches an AnEmptyCardButtonContent add button, because there is no offset check here.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav

internal class AnEmptyStateItem(
    private val nav: Nav
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        AnEmptyCard(
            title = "\u8fd9\u4e2a\u6708\u8fd8\u6ca1\u6709\u8bb0\u8d26",
            body = "\u8bb0\u4e0b\u7b2c\u4e00\u7b14\u4e4b\u540e\uff0c\u8fd9\u91cc\u4f1a\u51fa\u73b0\u652f\u51fa\u8d8b\u52bf\u3001\u5206\u7c7b\u5360\u6bd4\uff0c\u4ee5\u53ca\u53ea\u5c5e\u4e8e\u8fd9\u4e2a\u6708\u7684\u53d1\u73b0\u3002",
            action = { AnEmptyCardButtonContent(nav)() },
        )
    }
}
