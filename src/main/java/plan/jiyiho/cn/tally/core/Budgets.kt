/*
 * Builds per-category budget progress for one period. It picks the budgeted top-level expense
 * categories and expands each into its category subtree. Each expense entry in the range is added
 * to every budget whose subtree holds the entry's category. Each total is then wrapped in a
 * CategoryBudgetProgress and the list is sorted.
 */
package plan.jiyiho.cn.tally.core

/**
 * 分类预算进度统计：本期按预算挂点（含子树）归集支出。
 * 超支在前、同级按占比降序，再按预算额降序；剔除幽灵/归档预算。
 */
fun categoryBudgetProgress(
    categories: List<Category>,
    transactions: List<Transaction>,
    budgets: Map<String, Long>,
    range: TimeRange
): List<CategoryBudgetProgress> {
    if (budgets.isEmpty()) return emptyList()
    val subtrees = HashMap<String, Set<String>>()
    for (c in categories) {
        // Categories that are unbudgeted or archived are skipped, as are child categories,
        // non-expense categories and budgets of zero or less.
        if (c.id !in budgets || c.archived_at != null) continue
        if (c.type != "expense" || c.parent_id != null) continue
        if ((budgets[c.id] ?: 0L) <= 0L) continue
        subtrees[c.id] = categorySubtreeIds(categories, c.id)
    }
    if (subtrees.isEmpty()) return emptyList()

    val spent = HashMap<String, Long>()
    for (e in expenseEntries(transactions, range)) {
        val cid = e.category_id ?: continue
        for ((bid, set) in subtrees) {
            // One entry can count toward several budgets if their subtrees overlap.
            if (cid in set) spent[bid] = Money.sum(listOf(spent[bid] ?: 0L, e.amount_minor), "分类预算支出")
        }
    }
    return subtrees.entries.map { (cid, _) ->
        val c = categories.first { it.id == cid }
        CategoryBudgetProgress(cid, c.name, c.icon, c.color, budgets[cid] ?: 0L, spent[cid] ?: 0L)
    }.sortedWith(compareByDescending<CategoryBudgetProgress> { it.over }
        .thenByDescending { it.ratio }
        .thenByDescending { it.budget_minor }
    )
}
