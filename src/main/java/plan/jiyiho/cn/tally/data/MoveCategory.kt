/*
 * Moves a category one place up or down among siblings of the same type and parent. It does this
 * by swapping sort orders with the neighbour and saving both, and returns null on success or a
 * Failed message otherwise.
 */
package plan.jiyiho.cn.tally.data

import java.text.Collator
import java.util.Locale

import plan.jiyiho.cn.tally.core.Category

/** 同父同类型分类中交换一档，写回排序字段（内部辅助）。 */
internal suspend fun moveCategoryMutation(
    db: Db,
    up: Boolean,
    categoryId: String,
): Mutation? {
    val category = Store.categories.firstOrNull { it.id == categoryId }
        ?: return Mutation.Failed("分类不存在")

    // Siblings are ordered by sort_order, with ties broken by Chinese-locale name collation, so
    // the neighbour picked follows this order.
    val siblings = Store.categories
        .filter { it.type == category.type && it.parent_id == category.parent_id }
        .sortedWith(
            compareBy<Category> { it.sort_order }
                .thenComparator { a: Category, b: Category ->
                    Collator.getInstance(Locale("zh", "CN")).compare(a.name, b.name)
                },
        )

    val index = siblings.indexOfFirst { it.id == categoryId }
    val neighbour = siblings.getOrNull(if (up) index - 1 else index + 1)
    if (index < 0 || neighbour == null) {
        return Mutation.Failed(if (up) "这已经是第一个了" else "这已经是最后一个了")
    }

    val updatedCategory = category.copy(
        sort_order = if (neighbour.sort_order == category.sort_order) {
            // Equal orders cannot be swapped, so the category is nudged by one instead: with both
            // at 3, moving up gives it 2 while the neighbour gets 3.
            category.sort_order + if (up) -1 else 1
        } else {
            neighbour.sort_order
        },
    )
    val updatedNeighbour = neighbour.copy(sort_order = category.sort_order)

    db.upsertCategories(listOf(updatedCategory, updatedNeighbour))
    return null
}
