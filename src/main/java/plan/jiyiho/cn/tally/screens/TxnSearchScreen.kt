/*
 * Shows a full-screen search over live transactions. The typed query, kept across configuration
 * changes by rememberSaveable, is matched against each record, and the matches are grouped by day
 * with billGroupsOf and listed lazily. The favourites filter from the shared TransactionFilters
 * still applies here, but the type filter does not. When there are results, the user can hand
 * every matched record to the share-receipt flow through nav.
 */
package plan.jiyiho.cn.tally.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.ShareReceiptRequest
import plan.jiyiho.cn.tally.core.liveTransactions
import plan.jiyiho.cn.tally.core.transactionMatchesQuery
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.EmptyState
import plan.jiyiho.cn.tally.ui.Input
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Layout
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 搜索账单:多个词都要命中(商户、备注、分类、账户、标签、金额),结果按天分组。 */
@Composable
fun TxnSearchScreen(nav: Nav, filters: TransactionFilters, onClose: () -> Unit) {
    val scheme = s
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val currency = Store.settings.default_currency
    var query by rememberSaveable { mutableStateOf("") }
    val transactions = Store.transactions
    // Recomputed when the transactions list, the query or the favourites flag changes. A blank
    // query yields no groups, so nothing is listed and no empty state shows. Accounts, categories
    // and tags are read from Store but are not keys, so a change to them alone does not rerun the
    // search.
    val groups = remember(transactions, query, filters.favoriteOnly) {
        if (query.isBlank()) emptyList()
        else billGroupsOf(
            liveTransactions(transactions)
                .filter { !filters.favoriteOnly || it.favorite }
                .filter { transactionMatchesQuery(it, query, Store.accounts, Store.categories, Store.tags, currency) }
                .sortedByDescending { it.occurred_at }
                .map { BillRow(it.id, it, it.amount_minor) },
        )
    }
    // System back closes the search the same way 取消 does.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(scheme.paper).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Space.s4, vertical = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            Input(query, { query = it }, Modifier.weight(1f), placeholder = "搜索商户、备注、分类、账户、标签或金额")
            if (groups.isNotEmpty()) {
                Text("分享小票", Modifier.pressable({
                    // Flattens the groups back into one newest-first list of transactions and
                    // pairs it with the query and the default currency. The request is set before
                    // the open flag, so the share sheet opens with it already in place.
                    nav.shareReceiptRequest = ShareReceiptRequest(query, groups.flatMap { g -> g.items.map { it.txn } }, currency)
                    nav.shareReceiptOpen = true
                }), scheme.violetDeep, Type.sm)
            }
            Text("取消", Modifier.pressable(onClose), scheme.violetDeep, Type.sm)
        }
        // The empty state appears only for a non-blank query that matched nothing.
        if (query.isNotBlank() && groups.isEmpty()) {
            EmptyState("search", "没有找到相关账单", "换个关键词试试，多个词用空格隔开。")
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = Space.s4, end = Space.s4, bottom = Layout.pageBottomClearance),
        ) {
            // One lazy item per day group; the keys and content types come from the groups list by
            // index.
            items(groups.size, key = TxnSearchItemKey(GroupKey, groups), contentType = TxnSearchItemContentType(groups)) { index ->
                TxnSearchDayItem(groups, groups, currency, focusManager, nav, scope, index)
            }
        }
    }
}
