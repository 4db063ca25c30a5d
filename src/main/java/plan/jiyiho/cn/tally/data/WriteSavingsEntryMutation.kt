/*
 * Records a deposit or withdrawal against a savings goal. It finds the goal, drops replayed
 * requests, and checks the amount against what is already saved and what the goal's account can
 * spare. It then writes one signed entry.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.SavingsEntry
import plan.jiyiho.cn.tally.core.accountMarkableMinor
import plan.jiyiho.cn.tally.core.savingsEntryError
import plan.jiyiho.cn.tally.core.savingsSavedByGoal

/**
 * 攒钱目标的存入/取出入账。携带 requestId 且已有同 request_id 条目时
 * 直接返回 null，不重复入账。
 */
internal class WriteSavingsEntryMutation(
    private val requestId: String?,
    private val goalId: String,
    private val amountMinor: Long,
    private val deposit: Boolean,
) {
    suspend operator fun invoke(db: Db): Mutation? {
        val goal = Store.savingsGoals.firstOrNull { it.id == goalId }
            ?: return Mutation.Failed("这个攒钱目标不在了")
        // The replay check runs before validation, so a repeated request returns success even if
        // balances have changed since.
        if (requestId != null && Store.savingsEntries.any { it.request_id == requestId }) {
            return null // 同 request 重放：条目已入账
        }
        // A goal with no entries yet counts as 0 saved.
        val saved = savingsSavedByGoal(Store.savingsEntries)[goalId] ?: 0L
        val account = Store.accounts.find { it.id == goal.account_id }
        val error = savingsEntryError(
            goal,
            saved,
            account,
            amountMinor,
            deposit,
            accountMarkableMinor(
                goal.account_id,
                Store.balances(),
                Store.savingsGoals,
                Store.savingsEntries,
            ),
        )
        if (error != null) return Mutation.Failed(error)
        val now = System.currentTimeMillis()
        // Withdrawals are stored as negative amounts, e.g. taking out 500 with deposit false
        // writes -500. occurred_at, created_at and updated_at share one timestamp.
        db.upsertSavingsEntry(
            SavingsEntry(
                id = Store.newId(),
                goal_id = goalId,
                amount_minor = if (deposit) amountMinor else -amountMinor,
                account_id = goal.account_id,
                occurred_at = now,
                request_id = requestId,
                created_at = now,
                updated_at = now,
                deleted_at = null,
            ),
        )
        return null
    }
}
