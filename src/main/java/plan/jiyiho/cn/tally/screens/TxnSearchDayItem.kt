/*
 * Renders one day of transaction search results as an animated lazy-list item: a day header with
 * the day's income, expense and net totals, then each transaction row, separated by rules. The
 * header currency is the first row's transaction currency, or the passed currency if the day has
 * no rows. A flag marks days that mix currencies. Clicking a row runs TxnSearchOpenAction with the
 * focus manager and nav.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.dayLabel
import plan.jiyiho.cn.tally.core.transactionCurrency
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.theme.Ease

@Composable
internal fun LazyItemScope.TxnSearchDayItem(
    items: List<BillGroup>,
    groups: List<BillGroup>,
    currency: String,
    focusManager: FocusManager,
    nav: Nav,
    scope: CoroutineScope,
    groupIndex: Int,
) {
    // The group is read from items, so groupIndex must be a valid index into items.
    val group = items[groupIndex]
    val isLastGroup = groupIndex == groups.lastIndex
    val firstRow = group.items.firstOrNull()
    // For an empty day, firstRow is null and the header falls back to the passed currency; multi
    // is then false, since any() over no rows is false.
    val groupCurrency =
        firstRow?.let { row -> transactionCurrency(row.txn, Store.accounts, currency) } ?: currency
    // True when the day mixes rows of more than one currency
    val multi = group.items.any { row ->
        transactionCurrency(row.txn, Store.accounts, currency) != groupCurrency
    }
    // When the list changes, the item fades in over 240 ms, fades out over 180 ms and moves to its
    // new place with a spring.
    Column(
        modifier = Modifier.animateItem(
            fadeInSpec = tween(240, 0, Ease.outQuart),
            placementSpec = spring(stiffness = 400f),
            fadeOutSpec = tween(180, 0, Ease.outQuart),
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DayHead(
            label = dayLabel(group.occurredAt),
            currency = groupCurrency,
            multi = multi,
            incomeMinor = group.incomeMinor,
            expenseMinor = group.expenseMinor,
            netMinor = group.netMinor,
        )
        group.items.forEachIndexed { index, bill ->
            TxnRow(
                txn = bill.txn,
                currency = transactionCurrency(bill.txn, Store.accounts, currency),
                onClick = TxnSearchOpenAction(focusManager, nav, bill),
                amountMinor = bill.amountMinor,
            )
            // A rule follows every row except the last row of the last group. For example, with
            // two groups of 3 rows, the first group draws 3 rules and the second draws 2.
            if (!isLastGroup || index != group.items.lastIndex) Rule()
        }
    }
}
