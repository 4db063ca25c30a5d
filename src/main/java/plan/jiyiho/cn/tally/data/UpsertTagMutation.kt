/*
 * Upserts a single tag row through Db and returns null for success.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Tag

internal class UpsertTagMutation(private val row: Tag) {
    suspend operator fun invoke(db: Db): Mutation? {
        db.upsertTag(row)
        return null
    }
}
