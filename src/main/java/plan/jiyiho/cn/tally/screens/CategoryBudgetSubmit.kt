package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category

private class CategoryBudgetSubmit(
    private val budgetCategories: List<Category>,
    private val scope: CoroutineScope,
    private val categoryBudgetSaving: MutableState<Boolean>,
    private val categoryBudgetDrafts: MutableState<Map<String, String>>,
    private val categoryBudgetError: MutableState<String?>,
    private val nav: Nav,
) : () -> Unit {
    /**
     * Drafts are keyed by category id, and categoryBudgetSaving is passed as the busy flag for
     * this submit.
     */
    override operator fun invoke() {
      submitCategoryBudgets(categories = budgetCategories, scope = scope, busy = categoryBudgetSaving, drafts = categoryBudgetDrafts, error = categoryBudgetError, nav = nav)
    }
}
