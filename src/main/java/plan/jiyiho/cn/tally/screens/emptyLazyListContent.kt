/*
 * Shared no-op item builder for a LazyList that should show nothing.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyListScope

internal val emptyLazyListContent: LazyListScope.() -> Unit = {}
