/*
 * Renumbers sibling categories in the given id order: every id must exist in Store and all must
 * share one type and parent, then sort_order becomes 1..n, so [c, a] gives c=1 and a=2.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Category

internal suspend fun Db.reorderCategories(orderedIds: List<String>): Mutation? {
    if (orderedIds.isEmpty()) return Mutation.Failed("没有可排序的分类")

    val categories = orderedIds.mapNotNull { id ->
        Store.categories.find { it.id == id }
    }
    // mapNotNull drops any id that is not found, so a missing category shows up as a count
    // mismatch.
    if (categories.size != orderedIds.size) {
        return Mutation.Failed("分类不存在，请刷新后再试")
    }
    val first = categories.first()
    val sameLevel = categories.all {
        it.type == first.type && it.parent_id == first.parent_id
    }
    if (!sameLevel) {
        return Mutation.Failed("只能在同一层级内调整顺序")
    }

    // Persist the full ordered list, renumbered from 1 in the given order.
    val renumbered = categories.mapIndexed { index, category ->
        category.copy(sort_order = index + 1)
    }
    upsertCategories(renumbered)
    return null
}
