package plan.jiyiho.cn.tally.data

/**
 * Hard-deletes every transaction that came in with the given import batch. Fails when no
 * transaction of that batch is left.
 */
internal suspend fun Db.deleteImportBatch(batchId: String): Mutation? {
    val batchIds = Store.transactions.filter { it.import_meta?.batch_id == batchId }.map { it.id }
    // No matching transaction is reported as a failure rather than a silent no-op.
    if (batchIds.isEmpty()) return Mutation.Failed("这个导入批次已经不在了")
    deleteTransactionsHard(batchIds)
    return null
}
