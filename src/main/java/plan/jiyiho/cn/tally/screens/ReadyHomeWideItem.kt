/*
 * Lays out the home screen's wide view as one lazy list item split into two columns. Every input
 * is computed by the caller and held in a field, and the item only reads these fields. The
 * exceptions are two caller-owned MutableStates that it writes. Picking a month on the trend card
 * stores that month's key in pickedMonthState. Opening or closing a swipe on a recent row stores
 * the row's id, or null, in openSwipeIdState.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.InstallmentDueRow
import plan.jiyiho.cn.tally.core.LiabilityOwed
import plan.jiyiho.cn.tally.core.MonthlyPoint
import plan.jiyiho.cn.tally.core.PeriodSummary
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.WideSplit
import plan.jiyiho.cn.tally.ui.theme.Space

/** Two-column layout in a single item: summary, due installments and trend on
 * the left; recent transactions and accounts on the right. */
internal class ReadyHomeWideItem(
    private val periodLabel: String,
    private val summary: PeriodSummary,
    private val displayCurrency: String,
    private val mixedCurrency: Boolean,
    private val prevMonth: Boolean,
    private val dueRows: List<InstallmentDueRow>,
    private val data: HomeComputed,
    private val liabilities: List<LiabilityOwed>,
    private val nav: Nav,
    private val dueByCurrency: Map<String, Long>,
    private val shownPoint: MonthlyPoint?,
    private val now: Long,
    private val pickedMonthState: MutableState<String?>,
    private val txnActions: TransactionActions,
    private val openSwipeIdState: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // In the left column, a previous month (prevMonth true) gets a budget of 0L rather than
        // the stored monthly budget. Installments count as present only when installmentCount is
        // above zero. In the right column, the recent card's add action starts an expense entry.
        WideSplit(
            Space.s4,
            left = {
                SummaryCard(periodLabel, summary, displayCurrency, mixedCurrency,
                    if (prevMonth) 0L else Store.settings.monthly_budget_minor,
                    defaultCurrency = Store.settings.default_currency,
                    dueRows = dueRows,
                    hasInstallments = data.installmentCount > 0,
                    liabilities = liabilities)
                if (dueRows.isNotEmpty()) {
                    // Drawn only when some installments are due; the category map's values are
                    // copied into a list for it.
                    InstallmentDueCard(nav, dueRows, dueByCurrency, periodLabel,
                        data.categoryById.values.toList())
                }
                TrendCard(data.series, shownPoint, trendMaxOf(data.series), displayCurrency,
                    now, shownPoint?.key) { key -> pickedMonthState.value = key }
            },
            right = {
                RecentCard(data, nav, openSwipeIdState.value, { openSwipeIdState.value = it }, txnActions) { startEntry(data, nav, "expense") }
                AccountsCard(data.accountRows, display = data.balances, nav = nav)
            },
        )
    }
}
