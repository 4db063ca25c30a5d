/*
 * Fills a lazy list with three skeleton placeholders as loading content: one 88 dp tall, then two
 * 64 dp tall, always in that order.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.ui.Skeleton

internal object LoadingPageContent : (LazyListScope) -> Unit {
    override fun invoke(pageColumn: LazyListScope) {
        with(pageColumn) {
            // The fixed keys load-1 to load-3 keep item identity stable across recompositions.
            // They must not clash with any other key in the same list.
            item(key = "load-1") { Skeleton(modifier = Modifier.height(88.dp)) }
            item(key = "load-2") { Skeleton(modifier = Modifier.height(64.dp)) }
            item(key = "load-3") { Skeleton(modifier = Modifier.height(64.dp)) }
        }
    }
}
