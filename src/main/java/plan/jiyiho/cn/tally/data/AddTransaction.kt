/*
 * Records a new transaction by skipping repeated requests, deriving the balance effect for
 * transactions that involve two accounts, and validating before the upsert.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.TransactionContext
import plan.jiyiho.cn.tally.core.validateTransactionDraft
import plan.jiyiho.cn.tally.core.withBalanceEffectForTwoAccount

/** 新增交易：非法草稿拒收。 */
internal suspend fun Db.addTransaction(draft: Transaction): Mutation? {
    // request_id 幂等：同一动作只生成一笔交易。
    val requestId = draft.request_id
    // A duplicate request returns null, so the caller sees success without a second write.
    if (requestId != null && Store.transactions.any { it.request_id == requestId }) return null

    // Validation runs on the derived transaction, so the checks see the same data that gets
    // stored.
    val txn = draft.withBalanceEffectForTwoAccount()
    val error = Store.firstError(
        validateTransactionDraft(
            Store.toDraft(txn),
            TransactionContext(Store.accounts, Store.categories, Store.tags, System.currentTimeMillis()),
        ),
    )
    if (error != null) return error
    upsertTxn(txn)
    return null
}
