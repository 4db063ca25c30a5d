package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.dp

internal object LoadingPageContent : (LazyListScope) -> Unit {
    /**
     * Three placeholder rows; their keys must not collide with other items in this list.
     */
    override fun invoke(pageColumn: LazyListScope) {
        with(pageColumn) {
            item(key = "load-1") { Skeleton(height = 88.dp) }
            item(key = "load-2") { Skeleton(height = 64.dp) }
            item(key = "load-3") { Skeleton(height = 64.dp) }
        }
    }
}
