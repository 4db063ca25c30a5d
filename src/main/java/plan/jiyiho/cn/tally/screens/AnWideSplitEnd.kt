/*
 * Renders the right-hand pane of the wide layout as a column of cards in a fixed order: the budget
 * card, then insights, then the more card. The budget card appears only when budgetRows has at
 * least one row. The insights and more cards are always shown, even when their lists are empty.
 * From summary, only income_minor is read, and it is passed alongside incomeRows.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.CategoryBudgetProgress
import plan.jiyiho.cn.tally.core.CategoryTotal
import plan.jiyiho.cn.tally.core.ExpenseEntry
import plan.jiyiho.cn.tally.core.PeriodSummary
import plan.jiyiho.cn.tally.core.TagTotal

internal class AnWideSplitEnd(
    private val budgetRows: List<CategoryBudgetProgress>,
    private val currency: String,
    private val insights: List<AnInsight>,
    private val nav: Nav,
    private val top: List<ExpenseEntry>,
    private val categories: List<Category>,
    private val incomeRows: List<CategoryTotal>,
    private val summary: PeriodSummary,
    private val tagRows: List<TagTotal>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // When there are no budget rows, the whole budget card is left out.
        if (budgetRows.isNotEmpty()) {
            AnCategoryBudgetCard(
                budgetRows,
                currency,
            )
        }
        AnInsightsCard(insights)
        // This card receives nav, so any navigation it offers goes through the same Nav as the add
        // buttons.
        AnMoreCard(
            nav,
            top,
            categories,
            incomeRows,
            summary.income_minor,
            tagRows,
            currency,
        )
    }
}
