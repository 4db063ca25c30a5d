package plan.jiyiho.cn.tally.core

/** [Clear] 的结果：清理后的 snapshot + 各类删除数量。 */
data class ClearOutcome(
    val snapshot: Snapshot,
    val removedAccounts: Int,
    val removedTransactions: Int,
    val removedTags: Int,
    val removedSavingsGoals: Int,
    val uncategorizedTransactions: Int,
    /** 清理后账户、流水和储蓄目标都已为空。 */
    val emptiedLedger: Boolean,
)
