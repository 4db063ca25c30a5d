/*
 * Saves an edited account after validating it against the other accounts and the tags. Once the
 * account has live transactions or savings goals, it also refuses a change of type or currency.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.AccountValidationContext
import plan.jiyiho.cn.tally.core.transactionBelongsToAccount
import plan.jiyiho.cn.tally.core.validateAccountDraft

// updateAccount: re-validate, type/currency frozen once the account has live
// transactions or savings goals, persist.
internal class UpdateAccountMutation(private val next: Account) : StoreMutation {
    override fun invoke(db: Db): Mutation? {
        val draft = Store.toAccountDraft(next)
        // The validator's result is copied into a mutable map so the freeze checks below can add
        // keys or overwrite them.
        val errors = LinkedHashMap(
            validateAccountDraft(
                draft,
                AccountValidationContext(
                    accounts = Store.accounts,
                    now = System.currentTimeMillis(),
                    selfId = next.id,
                    tags = Store.tags,
                ),
            ),
        )
        // The draft is validated before this existence check, so a missing account still fails
        // here, with the error keyed on "id".
        val existing = Store.accounts.firstOrNull { it.id == next.id }
            ?: return Mutation.Failed("账户不存在", mapOf("id" to "账户不存在"), "id")
        // Only live transactions freeze the account; rows that are not live are ignored.
        val hasTx = Store.transactions.any { it.live && transactionBelongsToAccount(it, next.id) }
        if (hasTx && existing.type != draft.type) {
            errors["type"] = "该账户已有交易，不能改类型（会改变余额与净资产口径）"
        }
        if (hasTx && existing.currency != draft.currency) {
            errors["currency"] = "该账户已有交易，不能改币种"
        }
        val privateGoal = Store.savingsGoals.any { it.account_id == next.id }
        // When both a transaction and a goal exist, the goal message replaces the transaction
        // message under the same key.
        if (privateGoal && existing.type != draft.type) {
            errors["type"] = "该账户上还有攒钱目标，不能改类型"
        }
        if (privateGoal && existing.currency != draft.currency) {
            errors["currency"] = "该账户上还有攒钱目标，不能改币种"
        }
        Store.firstError(errors)?.let { return it }
        // The stored row is the caller's account with only updated_at refreshed, and it is written
        // only when no error was found.
        db.upsertAccount(next.copy(updated_at = System.currentTimeMillis()))
        return null
    }
}
