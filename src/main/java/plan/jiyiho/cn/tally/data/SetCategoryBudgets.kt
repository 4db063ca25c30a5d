package plan.jiyiho.cn.tally.data

/**
 * Replace the category budgets. Only positive amounts for existing top-level
 * expense categories are kept.
 */
internal suspend fun Db.setCategoryBudgets(budgets: Map<String, Long>): Mutation? {
    val expenseRoots = Store.categories
        .filter { it.type == "expense" && it.parent_id == null }
        .map { it.id }
        .toSet()
    val sanitized = budgets
        .filterKeys { it in expenseRoots }
        .filterValues { it > 0 }
    // The sanitized map replaces the whole previous map, so omitted categories lose their budget.
    writeSettings(Store.settings.copy(category_budgets = sanitized))
    return null
}
