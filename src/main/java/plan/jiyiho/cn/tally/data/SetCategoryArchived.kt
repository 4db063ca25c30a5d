/*
 * Archives a category by stamping archived_at with the current time in milliseconds, or unarchives
 * it by setting archived_at to null.
 */
package plan.jiyiho.cn.tally.data

internal suspend fun Db.setCategoryArchived(
    archived: Boolean,
    id: String,
): Mutation? {
    val category = Store.categories.find { it.id == id }
        ?: return Mutation.Failed("分类不存在")
    val stamp = if (archived) System.currentTimeMillis() else null
    upsertCategory(category.copy(archived_at = stamp))
    return null
}
