/*
 * Updates an existing savings goal from a draft. The draft is validated against accounts,
 * balances, the other goals and entries, then its fields are copied onto the stored goal.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.SavingsGoalDraft
import plan.jiyiho.cn.tally.core.validateSavingsGoalDraft

internal class UpdateSavingsGoalMutation(
    private val draft: SavingsGoalDraft,
    private val id: String,
) : StoreMutation {
    override fun invoke(db: Db): Mutation? {
        val existing = Store.savingsGoals.firstOrNull { it.id == id }
            ?: return Mutation.Failed("这个攒钱目标不在了")
        // The goal's own id is passed as the last argument, together with the current balances.
        val errors = validateSavingsGoalDraft(
            draft,
            Store.accounts,
            Store.balances(),
            Store.savingsGoals,
            Store.savingsEntries,
            id,
        )
        Store.firstError(errors)?.let { return it }
        // The goal takes its currency from the chosen account rather than from the draft, so the
        // two always match.
        val account = Store.accounts.firstOrNull { it.id == draft.account_id }
            ?: return Mutation.Failed("请选择从哪个账户预留金额")
        db.upsertSavingsGoal(
            existing.copy(
                name = draft.name.trim(),
                target_minor = draft.target_minor,
                account_id = account.id,
                currency = account.currency,
                icon = draft.icon,
                updated_at = System.currentTimeMillis(),
            ),
        )
        return null
    }
}
