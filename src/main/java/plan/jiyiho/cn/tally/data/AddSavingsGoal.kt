/*
 * Adds a savings goal after validating the draft against the current accounts, balances, goals and
 * entries, and returns the first failure, or null once the goal is stored.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.SavingsGoal
import plan.jiyiho.cn.tally.core.SavingsGoalDraft
import plan.jiyiho.cn.tally.core.validateSavingsGoalDraft

/** 新增储蓄目标。 */
internal suspend fun Db.addSavingsGoal(draft: SavingsGoalDraft, id: String): Mutation? {
    Store.firstError(
        validateSavingsGoalDraft(
            draft, Store.accounts, Store.balances(), Store.savingsGoals, Store.savingsEntries,
        ),
    )?.let { return it }
    // Currency is copied from the chosen account, not taken from the draft.
    val account = Store.accounts.firstOrNull { it.id == draft.account_id }
        ?: return Mutation.Failed("请选择从哪个账户预留金额")
    // One timestamp is used as both the creation time and the update time.
    val now = System.currentTimeMillis()
    upsertSavingsGoal(
        SavingsGoal(
            id = id,
            name = draft.name.trim(),
            target_minor = draft.target_minor,
            account_id = account.id,
            currency = account.currency,
            icon = draft.icon,
            created_at = now,
            updated_at = now,
        ),
    )
    return null
}
