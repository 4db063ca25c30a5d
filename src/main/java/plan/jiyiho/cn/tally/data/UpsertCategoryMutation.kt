/*
 * Upserts a single category row through Db, then returns null meaning success.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Category

internal class UpsertCategoryMutation(private val row: Category) {
    suspend operator fun invoke(db: Db): Mutation? {
        db.upsertCategory(row)
        return null
    }
}
