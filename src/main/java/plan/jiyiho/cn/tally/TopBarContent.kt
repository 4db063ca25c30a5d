package plan.jiyiho.cn.tally

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.screens.TransactionFilters

/** top bar 的内容。*/
internal fun topBarContent(nav: Nav, filters: TransactionFilters): @Composable () -> Unit =
    { TopBarRow(nav, filters) }
