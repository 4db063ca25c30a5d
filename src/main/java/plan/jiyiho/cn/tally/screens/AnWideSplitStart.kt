/*
 * Renders the left-hand pane of the wide layout: a trend card over the monthly points, followed by
 * a category card for the expense rows. Both cards get the same label and currency. From summary,
 * only expense_minor and expense_count are read.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.core.CategoryTotal
import plan.jiyiho.cn.tally.core.MonthlyPoint
import plan.jiyiho.cn.tally.core.PeriodSummary

internal class AnWideSplitStart(
    private val points: List<MonthlyPoint>,
    private val label: String,
    private val currency: String,
    private val expenseRows: List<CategoryTotal>,
    private val summary: PeriodSummary
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        AnTrendCard(
            points,
            label,
            currency,
        )
        // The month's expense total in minor units and the expense count come straight from
        // summary, not from summing expenseRows.
        AnCategoryCard(
            expenseRows,
            summary.expense_minor,
            summary.expense_count,
            currency,
            label,
        )
    }
}
