/*
 * Sets a transaction's favorite flag, and skips both the write and the updated_at bump when the
 * flag already matches.
 */
package plan.jiyiho.cn.tally.data

internal suspend fun Db.setTxnFavorite(favorite: Boolean, id: String): Mutation? {
    val txn = Store.transactions.find { it.id == id }
        ?: return Mutation.Failed("这笔交易不在了")
    if (txn.favorite == favorite) {
        return null
    }
    upsertTxn(txn.copy(updated_at = System.currentTimeMillis(), favorite = favorite))
    return null
}
