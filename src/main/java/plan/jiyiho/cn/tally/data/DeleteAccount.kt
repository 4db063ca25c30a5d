/*
 * Hard-deletes an archived account, and with cascadeTransactions set also deletes the
 * transactions, savings goals and savings entries that deletionImpact links to it, all through one
 * deleteAccountHard call. Without cascade it refuses while any transactions or goals remain.
 */
package plan.jiyiho.cn.tally.data

/**
 * Hard-deletes an account and its attached data.
 */
internal suspend fun Db.deleteAccount(
    id: String,
    cascadeTransactions: Boolean,
): Mutation? {
    val account = Store.accounts.firstOrNull { it.id == id }
        ?: return Mutation.Failed("账户不存在")
    if (!account.archived) {
        return Mutation.Failed("只有已归档的账户才能彻底删除，请先归档")
    }
    val impact = Store.deletionImpact(id)
    if (impact.attachedCount > 0 && !cascadeTransactions) {
        return Mutation.Failed("该账户还挂着 ${impact.attachedCount} 笔账单，要么连账单一起删，要么先处理这些账单")
    }
    if (impact.savingsGoalCount > 0 && !cascadeTransactions) {
        return Mutation.Failed("该账户还有 ${impact.savingsGoalCount} 个攒钱目标，删除账户会一起删除")
    }
    // Without cascade, this point is reached only when no transactions or goals are attached.
    deleteAccountHard(
        accountId = id,
        txnIds = impact.attached.map { it.id },
        savingsGoalIds = impact.savingsGoals.map { it.id },
        savingsEntryIds = impact.savingsEntries.map { it.id },
    )
    return null
}
