/*
 * Holds the transaction page's filter and panel flags as Compose snapshot state, so any composable
 * that reads a field recomposes when another screen writes it.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 明细页的筛选状态:子页(0 列表 / 1 日历)、只看收藏、类型、搜索面板、筛选抽屉。 */
class TransactionFilters {
    var tabIndex by mutableIntStateOf(0)
    var favoriteOnly by mutableStateOf(false)
    var type by mutableStateOf<String?>(null)
    var searchOpen by mutableStateOf(false)
    var sheetOpen by mutableStateOf(false)
}
