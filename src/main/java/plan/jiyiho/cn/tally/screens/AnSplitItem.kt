/*
 * Lays out one lazy-list row as a two-pane WideSplit, with Space.s3 between the panes. The
 * constructor carries every value both panes need. invoke gives points, label, currency,
 * expenseRows and summary to AnWideSplitStart. It gives the budget, insight, navigation, entry,
 * category, income and tag data to AnWideSplitEnd, along with the same summary and currency. Each
 * pane object is built inside its slot lambda and invoked straight away, so the panes stay plain
 * callables with no state of their own.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.CategoryBudgetProgress
import plan.jiyiho.cn.tally.core.CategoryTotal
import plan.jiyiho.cn.tally.core.ExpenseEntry
import plan.jiyiho.cn.tally.core.MonthlyPoint
import plan.jiyiho.cn.tally.core.PeriodSummary
import plan.jiyiho.cn.tally.core.TagTotal
import plan.jiyiho.cn.tally.ui.WideSplit
import plan.jiyiho.cn.tally.ui.theme.Space

internal class AnSplitItem(
    private val points: List<MonthlyPoint>,
    private val label: String,
    private val currency: String,
    private val expenseRows: List<CategoryTotal>,
    private val summary: PeriodSummary,
    private val budgetRows: List<CategoryBudgetProgress>,
    private val insights: List<AnInsight>,
    private val nav: Nav,
    private val top: List<ExpenseEntry>,
    private val categories: List<Category>,
    private val incomeRows: List<CategoryTotal>,
    private val tagRows: List<TagTotal>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        WideSplit(
            spacing = Space.s3,
            left = { AnWideSplitStart(
                points,
                label,
                currency,
                expenseRows,
                summary,
            )(this) },
            right = { AnWideSplitEnd(
                budgetRows,
                currency,
                insights,
                nav,
                top,
                categories,
                incomeRows,
                summary,
                tagRows,
            )(this) },
        )
    }
}
