/*
 * Wraps expense category totals, a period summary, a currency and a label as one analytics list
 * entry that draws AnCategoryCard.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.core.CategoryTotal
import plan.jiyiho.cn.tally.core.PeriodSummary

class AnCategoryItem(
    private val expenseRows: List<CategoryTotal>,
    private val summary: PeriodSummary,
    private val currency: String,
    private val label: String
) : AnalyticsScreenItem {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Of the summary, only expense_minor and expense_count reach the card, placed between the
        // rows and the currency.
        AnCategoryCard(
            expenseRows,
            summary.expense_minor,
            summary.expense_count,
            currency,
            label
        )
    }
}
