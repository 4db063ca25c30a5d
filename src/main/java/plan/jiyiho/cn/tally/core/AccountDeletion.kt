/*
 * Previews what deleting an account would remove or change. Its transactions are dropped, balances
 * are recomputed for the remaining accounts, and only accounts whose balance differs are kept.
 * Savings goals tied to the account and their entries are collected into the same DeletionImpact.
 */
package plan.jiyiho.cn.tally.core

fun accountDeletionImpact(
    data: FinanceData,
    accountId: String,
    goals: List<SavingsGoal> = emptyList(),
    savingsEntries: List<SavingsEntry> = emptyList(),
): DeletionImpact {
    val affected = data.transactions.filter {
        transactionBelongsToAccount(it, accountId)
    }
    // Removal matches transactions by id.
    val affectedIds = affected.map { it.id }.toSet()
    val afterTransactions = data.transactions.filterNot { it.id in affectedIds }
    val beforeBalances = balancesByAccount(data)
    // The deleted account is left out of the recomputation, and categories pass through unchanged.
    val afterBalances = balancesByAccount(
        SimpleFinanceData(
            accounts = data.accounts.filterNot { it.id == accountId },
            transactions = afterTransactions,
            categories = data.categories,
        )
    )
    // Remaining accounts whose balance changes once the account's transactions are gone
    val shifts = data.accounts
        .filterNot { it.id == accountId }
        .map {
            // A missing balance entry counts as 0.
            BalanceShift(it, beforeBalances[it.id] ?: 0L, afterBalances[it.id] ?: 0L)
        }
        .filter { it.before != it.after }
    // Entries are matched only through these goals' ids, not through the account.
    val deletedGoals = goals.filter { it.account_id == accountId }
    val goalIds = deletedGoals.map { it.id }.toSet()
    return DeletionImpact(
        attached = affected,
        transfers = affected.count { isTwoAccountType(it.type) },
        shifts = shifts,
        savingsGoals = deletedGoals,
        savingsEntries = savingsEntries.filter { it.goal_id in goalIds },
    )
}
