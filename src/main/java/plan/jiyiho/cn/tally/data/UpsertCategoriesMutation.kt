/*
 * Upserts the whole category list in one Db call, then returns null for success.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Category

internal class UpsertCategoriesMutation(private val rows: List<Category>) {
    suspend operator fun invoke(db: Db): Mutation? {
        db.upsertCategories(rows)
        return null
    }
}
