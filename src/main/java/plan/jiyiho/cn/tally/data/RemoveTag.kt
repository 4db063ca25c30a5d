/*
 * Strips a tag id from each transaction, category and account that references it. It then passes
 * those updated copies, with the id, to Db.removeTag in one call.
 */
package plan.jiyiho.cn.tally.data

/** 删除标签并从各分类及交易/账户中移除引用（内部辅助）。 */
internal suspend fun removeTagMutation(
    db: Db,
    id: String,
): Mutation? {
    val seen = System.currentTimeMillis()
    val transactions = Store.transactions
        .filter { id in it.tag_ids }
        .map { x -> x.copy(tag_ids = x.tag_ids.filter { it != id }, updated_at = seen) }
    val categories = Store.categories
        .filter { id in it.tag_ids }
        .map { x -> x.copy(tag_ids = x.tag_ids.filter { it != id }) }
    val accounts = Store.accounts
        .filter { id in it.tag_ids }
        .map { x -> x.copy(tag_ids = x.tag_ids.filter { it != id }, updated_at = seen) }
    db.removeTag(id, transactions, categories, accounts)
    return null
}
