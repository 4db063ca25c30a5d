/*
 * Wraps per-category budget progress rows and a currency as one analytics list entry, which draws
 * AnCategoryBudgetCard when invoked in a lazy item scope.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.core.CategoryBudgetProgress

class AnCategoryBudgetItem(
    private val budgetRows: List<CategoryBudgetProgress>,
    private val currency: String
) : AnalyticsScreenItem {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        AnCategoryBudgetCard(budgetRows, currency)
    }
}
