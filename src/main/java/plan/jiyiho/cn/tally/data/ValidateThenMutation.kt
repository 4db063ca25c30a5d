/*
 * Guards an account write by validating the draft against the current Store accounts and tags. The
 * block runs only when no error comes back.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.AccountDraft
import plan.jiyiho.cn.tally.core.AccountValidationContext
import plan.jiyiho.cn.tally.core.validateAccountDraft

/** 先校验账户草稿，有错误则返回该错误，否则执行 block。 */
internal class ValidateThenMutation(
    private val draft: AccountDraft,
    private val selfId: String?,
    private val block: suspend (Db) -> Unit,
) {
    suspend operator fun invoke(db: Db): Mutation? {
        // Store.firstError turns the validation result into the returned Mutation. When it gives
        // null, block writes to db and null signals success.
        return Store.firstError(
            validateAccountDraft(
                draft,
                AccountValidationContext(
                    accounts = Store.accounts,
                    now = System.currentTimeMillis(),
                    selfId = selfId,
                    tags = Store.tags,
                ),
            ),
        ) ?: run {
            block(db)
            null
        }
    }
}
