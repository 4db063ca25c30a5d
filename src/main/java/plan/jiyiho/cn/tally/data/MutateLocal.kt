/*
 * Soft-deletes or restores one stored transaction along with its linked repayment transactions. It
 * writes all changed rows in one batch upsert, or only the transaction itself when no repayment
 * changed.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.installmentSettlementIds

/**
 * 本地软删除或恢复一笔交易，并连带处理其分期关联的还款交易。
 * 删除时给仍有效的还款打上删除时刻；恢复时只恢复与本交易同一时刻删除的还款。
 * 所有改动行都带上新的 updated_at。
 */
internal suspend fun mutateLocalMutation(
    db: Db,
    deleted: Boolean,
    id: String,
): Mutation? {
    val self = Store.transactions.firstOrNull { it.id == id }
        ?: return Mutation.Failed("这笔交易不在了")
    val now = System.currentTimeMillis()
    val settlementIds = installmentSettlementIds(self)
    val twins = if (settlementIds.isEmpty()) {
        emptyList()
    } else {
        // Only transactions of type repayment whose ids appear among the installment settlement
        // ids count as linked.
        Store.transactions.filter { it.id in settlementIds && it.type == "repayment" }
    }
    val seen = if (deleted) twins.filter { it.live }.map { it.copy(updated_at = now, deleted_at = now) }
    else twins
        .filter { it.deleted_at != null && it.deleted_at == self.deleted_at }
        .map { it.copy(updated_at = now, deleted_at = null) }
    val rest = self.copy(updated_at = now, deleted_at = if (deleted) now else null)
    if (seen.isEmpty()) db.upsertTxn(rest)
    else db.upsertTxns(seen + rest)
    return null
}
