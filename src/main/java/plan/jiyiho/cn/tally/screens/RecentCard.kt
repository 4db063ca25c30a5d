/*
 * Home card showing up to five transactions from data.recent as swipeable rows. The caller owns
 * openSwipeId, so at most one row is swiped open at a time. Edit and delete first close the open
 * row, then hand the transaction to txnActions. Favourite toggling goes through
 * FavoriteToggleAction. With no rows the card shows a prompt whose button calls onAdd, and the
 * footer appears only when rows exist.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.transactionCurrency
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.SwipeActionRow
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space

/** 首页最近记录:最多 5 笔,可左滑编辑 / 删除 / 收藏,点开看详情;没有记录时引导记第一笔。 */
@Composable
internal fun RecentCard(
    data: HomeComputed,
    nav: Nav,
    openSwipeId: String?,
    onOpenSwipe: (String?) -> Unit,
    txnActions: TransactionActions,
    onAdd: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val currency = Store.settings.default_currency
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            SectionTitle("最近记录")
            // take(5) on a shorter list returns all of it, so zero to five rows are shown.
            val rows = data.recent.take(5)
            if (rows.isEmpty()) {
                Muted("还没有记录，记下第一笔吧。")
                Button("记一笔", onAdd, icon = "plus")
            }
            rows.forEachIndexed { i, txn ->
                if (i > 0) Rule()
                SwipeActionRow(
                    open = openSwipeId == txn.id,
                    onOpenChange = SwipeOpenHandler(onOpenSwipe, txn, openSwipeId),
                    onEdit = { onOpenSwipe(null); txnActions.edit(txn) },
                    onDelete = { onOpenSwipe(null); txnActions.confirmDelete(txn) },
                    background = s.surface,
                    favorite = txn.favorite,
                    onToggleFavorite = FavoriteToggleAction(scope, txn, nav),
                ) {
                    // Each row's currency comes from transactionCurrency given the accounts and
                    // the default currency. A tap while any row is swiped open only closes it.
                    // Details open through nav.detail only when no row is open.
                    TxnRow(txn, transactionCurrency(txn, Store.accounts, currency), {
                        if (openSwipeId != null) onOpenSwipe(null) else nav.detail = txn
                    })
                }
            }
            if (rows.isNotEmpty()) RecentCardFooter(nav)()
        }
    }
}
