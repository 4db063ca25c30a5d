/*
 * Change handler for one category's budget field: it stores the typed text under that category's
 * id in the drafts map, replacing any earlier draft, and clears the shared error.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.core.Category

internal class CategoryBudgetChange(
    private val category: Category,
    private val categoryBudgetDrafts: MutableState<Map<String, String>>,
    private val categoryBudgetError: MutableState<String?>,
) : (String) -> Unit {
    override operator fun invoke(it: String) {
      categoryBudgetDrafts.value = categoryBudgetDrafts.value + (category.id to it)
      categoryBudgetError.value = null
    }
}
