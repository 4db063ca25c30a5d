package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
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
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Space

/**
 * Returns the list body: header, an optional filter summary, then exactly one of the no-data
 * state, the no-match state, or the day groups.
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
        onToggleFilters = { filters.sheetOpen = true },
        onToggleFavorite = { filters.favoriteOnly = !filters.favoriteOnly },
        onToggleSearch = { filters.searchOpen = true },
        summary = summary,
        mixedCurrencies = mixedCurrencies,
        currency = currency,
    )

    if (hasActiveFilter) {
        // Placed before the empty states so the clear-all action stays reachable when a filter
        // matches nothing.
        item(key = "filter-summary") {
            FilterSummaryContent(
                summary = activeSummary,
                filters = filters,
                onClearAll = clearFilters,
            )
        }
    }

    if (allLive.isEmpty()) {
        // Checked before rows, so with no transactions at all this state shows even while filters
        // are active.
        item(key = "empty-all") {
            EmptyAllContent(nav = nav)
        }
    } else if (rows.isEmpty()) {
        item(key = "empty-filtered") {
            EmptyFilteredContent(
                filters = filters,
                onClearAll = clearFilters,
            )
        }
    } else {
        item(key = "list-top") {
            ListTopContent()
        }
        // The key includes the account id (or "all"), so one day split across accounts still gets
        // unique, stable keys for animateItem.
        itemsIndexed(groups, key = { _, group -> "day-${group.isoDay}-${group.account?.id ?: "all"}" }) { groupIndex, group ->
            val isLastGroup = groupIndex == groups.lastIndex
            // The first row's currency sets the header currency; an empty group falls back to the
            // default currency.
            val groupCurrency = group.items.firstOrNull()?.let { row ->
                transactionCurrency(row.txn, Store.accounts, currency)
            } ?: currency
            // True when any row differs from the first row's currency, e.g. one CNY and one USD
            // row on the same day.
            val groupMixed = group.items.any { row ->
                transactionCurrency(row.txn, Store.accounts, currency) != groupCurrency
            }
            Column(
                modifier = Modifier
                    .animateItem(
                        fadeInSpec = tween(240, easing = Ease.OutQuart),
                        placementSpec = spring(stiffness = Spring.StiffnessMediumLow),
                        fadeOutSpec = tween(180, easing = Ease.OutQuart),
                    )
                    .padding(bottom = Space.S4),
            ) {
                DayHead(
                    label = dayLabel(group.occurredAt),
                    currency = groupCurrency,
                    groupMixedCurrencies = groupMixed,
                    incomeMinor = group.incomeMinor,
                    expenseMinor = group.expenseMinor,
                    netMinor = group.netMinor,
                )
                group.items.forEachIndexed { index, row ->
                    val txn = row.txn
                    // openSwipeId holds a single key, so opening one row closes any other; edit
                    // and delete clear it first.
                    SwipeActionRow(
                        isOpen = openSwipeId.value == row.key,
                        onOpenChange = { open ->
                            openSwipeId.value = if (open) row.key else null
                        },
                        onEdit = {
                            openSwipeId.value = null
                            txnActions.onEdit(txn.id)
                        },
                        onDelete = {
                            openSwipeId.value = null
                            txnActions.onDelete(txn)
                        },
                        background = S.paper,
                        favorite = txn.favorite,
                        onFavorite = {
                            val next = !txn.favorite
                            scope.launch { Store.setFavorite(txn.id, next) }
                        },
                    ) {
                        // Currency is resolved per transaction, so a row can differ from its day
                        // header when groupMixed is true.
                        TxnRow(
                            txn = txn,
                            currency = transactionCurrency(txn, Store.accounts, currency),
                            onClick = {
                                openSwipeId.value = null
                                nav.openEdit(txn.id)
                            },
                            account = null,
                            amountMinor = row.amountMinor,
                            installmentIndex = row.installmentIndex,
                        )
                    }
                    // Draws a divider after every row except the final row of the final group,
                    // including across group boundaries.
                    if (!isLastGroup || index != group.items.lastIndex) {
                        Rule()
                    }
                }
            }
        }
    }
}
