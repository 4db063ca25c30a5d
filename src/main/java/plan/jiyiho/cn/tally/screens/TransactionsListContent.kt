/*
 * Builds the transactions screen's lazy-list content as a LazyListScope lambda. A header always
 * comes first, then a filter summary row while filters are active, then exactly one of three
 * outcomes: an empty state for no live transactions, an empty state for filters that match
 * nothing, or day groups of swipeable rows. The header's action objects all write to the same
 * filters instance. Every row reads and writes openSwipeId to track which row is open.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.PeriodSummary
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.dayLabel
import plan.jiyiho.cn.tally.core.transactionCurrency
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.S
import plan.jiyiho.cn.tally.ui.SwipeActionRow
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * The count label reads zero whenever rows is empty, even under an active filter, and uses the
 * filtered wording only when rows exist and a filter is active.
 */
internal fun transactionsListContent(
    rows: List<BillRow>,
    allLive: List<Transaction>,
    groups: List<BillGroup>,
    hasActiveFilter: Boolean,
    activeSummary: String,
    filters: TransactionFilters,
    summary: PeriodSummary,
    mixedCurrencies: Boolean,
    currency: String,
    wide: Boolean,
    openSwipeId: MutableState<String?>,
    txnActions: TransactionActions,
    nav: Nav,
    scope: CoroutineScope,
    clearFilters: () -> Unit,
): LazyListScope.() -> Unit = {
    transactionsPageHeader(
        0,
        count = if (rows.isEmpty()) "0 笔" else if (hasActiveFilter) "筛选结果 ${rows.size} 笔" else "${rows.size} 笔",
        wide = wide,
        favoriteActive = filters.favoriteOnly,
        onToggleFilters = OpenFilterSheet(filters),
        onToggleFavorite = ToggleFavoriteOnly(filters),
        onToggleSearch = OpenSearchPanel(filters),
        summary = summary,
        mixedCurrencies = mixedCurrencies,
        currency = currency,
    )

    if (hasActiveFilter) {
        // The summary text takes the leftover width through weight, and the pressable label calls
        // clearFilters.
        item(key = "filter-summary") {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = Space.s2)) {
                Text(activeSummary, Modifier.weight(1f), S.inkSecondary, Type.sm)
                Text("清除筛选", Modifier.pressable(clearFilters), S.violetDeep, Type.sm)
            }
        }
    }

    if (allLive.isEmpty()) {
        // allLive is checked before rows, so an empty ledger shows this state even when a filter
        // is also active.
        item(key = "empty-all") {
            EmptyAllItem(nav)(this)
        }
    } else if (rows.isEmpty()) {
        item(key = "empty-filtered") {
            FilteredEmptyItem(filters, clearFilters)(this)
        }
    } else {
        item(key = "list-top") {
            Spacer(Modifier.height(Space.s1))
        }
        // The group key is its day, so each day keeps a unique, stable key for animateItem.
        itemsIndexed(groups, key = { _, group -> group.key }) { groupIndex, group ->
            val isLastGroup = groupIndex == groups.lastIndex
            // The day's currency comes from its first row, resolved through Store.accounts with
            // the page currency as fallback; an empty group uses the page currency.
            val groupCurrency = group.items.firstOrNull()?.let { row ->
                transactionCurrency(row.txn, Store.accounts, currency)
            } ?: currency
            // For example, rows resolving to A, A, B give groupCurrency A and groupMixed true, so
            // DayHead shows its multi form.
            val groupMixed = group.items.any { row ->
                transactionCurrency(row.txn, Store.accounts, currency) != groupCurrency
            }
            Column(
                modifier = Modifier
                    .animateItem(
                        fadeInSpec = tween(240, easing = Ease.outQuart),
                        placementSpec = spring(stiffness = Spring.StiffnessMediumLow),
                        fadeOutSpec = tween(180, easing = Ease.outQuart),
                    )
                    .padding(bottom = Space.s4),
            ) {
                DayHead(
                    label = dayLabel(group.occurredAt),
                    currency = groupCurrency,
                    multi = groupMixed,
                    incomeMinor = group.incomeMinor,
                    expenseMinor = group.expenseMinor,
                    netMinor = group.netMinor,
                )
                group.items.forEachIndexed { index, row ->
                    val txn = row.txn
                    // A row is open only when its key equals openSwipeId, so opening one row
                    // closes any other, and closing stores null. The favorite toggle negates
                    // txn.favorite as captured in this composition and writes it through Store on
                    // scope.
                    SwipeActionRow(
                        open = openSwipeId.value == row.key,
                        onOpenChange = { open ->
                            openSwipeId.value = if (open) row.key else null
                        },
                        onEdit = EditSwipeAction(txnActions, txn, openSwipeId),
                        onDelete = DeleteSwipeAction(txnActions, txn, openSwipeId),
                        background = S.paper,
                        favorite = txn.favorite,
                        onToggleFavorite = {
                            val next = !txn.favorite
                            scope.launch { Store.setTxnFavorite(txn.id, next) }
                        },
                    ) {
                        // Currency is resolved per transaction, so a row in a mixed day still
                        // shows its own. amountMinor and installmentIndex come from the BillRow.
                        TxnRow(
                            txn = txn,
                            currency = transactionCurrency(txn, Store.accounts, currency),
                            onClick = TapRowAction(nav, txn, openSwipeId),
                            account = null,
                            amountMinor = row.amountMinor,
                            installmentIndex = row.installmentIndex,
                        )
                    }
                    // Every row gets a divider except the final row of the last group. For
                    // example, groups of 2 and 1 rows get 2 rules.
                    if (!isLastGroup || index != group.items.lastIndex) {
                        Rule()
                    }
                }
            }
        }
    }
}
