/*
 * Deletes an archived category together with all its descendants, moves the transactions that used
 * any of them to no category, and removes the subtree's entries from the category budgets in
 * settings. Every descendant must already be archived.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.core.categorySubtreeIds

/**
 * Hard-deletes a disabled category and its subtree.
 */
internal suspend fun Db.deleteCategory(id: String): Mutation? {
    val category = Store.categories.firstOrNull { it.id == id }
        ?: return Mutation.Failed("分类不存在")
    if (!category.archived) return Mutation.Failed("请先停用分类，再删除")
    val subtree = categorySubtreeIds(Store.categories, id)
    val activeChild =
        Store.categories.firstOrNull { it.id in subtree && it.id != id && !it.archived }
    if (activeChild != null) {
        return Mutation.Failed("子分类「${I18n.translate(activeChild.name)}」还在使用，请先停用它")
    }
    val now = System.currentTimeMillis()
    // No live check is applied, so deleted transactions that point into the subtree are detached
    // as well.
    val attached =
        Store.transactions.filter { it.category_id in subtree }
    deleteCategoriesHard(subtree.toList())
    if (attached.isNotEmpty()) {
        upsertTxns(
            attached.map {
                // Transactions are kept but left with no category.
                it.copy(category_id = null, updated_at = now)
            },
        )
    }
    val settings = Store.settings
    // Settings are written only when at least one budget key falls inside the deleted subtree.
    if (settings.category_budgets.keys.any { it in subtree }) {
        val nextBudgets =
            settings.category_budgets.filterKeys { it !in subtree }
        writeSettings(settings.copy(category_budgets = nextBudgets))
    }
    return null
}
