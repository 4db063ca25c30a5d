/*
 * Turns each selected income on a liability account into a repayment paid from an asset account,
 * checking every income against the current Store before anything is written. Any failed check
 * returns a Mutation.Failed at once, so a batch is either written whole by one upsertTxns call or
 * not at all. A null result means the repayments were saved.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.AccountRole
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.TransactionContext
import plan.jiyiho.cn.tally.core.isActiveLiability
import plan.jiyiho.cn.tally.core.repaymentFromIncome
import plan.jiyiho.cn.tally.core.validateTransactionDraft

/**
 * Converts multiple incomes on liabilities into repayments.
 */
internal suspend fun Db.convertIncomesToRepayments(
    ids: List<String>,
    sourceAccountIdByCurrency: Map<String, String>,
): Mutation? {
    if (ids.isEmpty()) return Mutation.Failed("没有选中要转换的收入")
    // One timestamp serves the validation context and every repayment, so the whole batch carries
    // the same time.
    val now = System.currentTimeMillis()
    val context =
        TransactionContext(Store.accounts, Store.categories, Store.tags, now)
    val converted = ArrayList<Transaction>(ids.size)
    for (id in ids) {
        val t = Store.transactions.firstOrNull { it.id == id }
            ?: return Mutation.Failed("有一笔收入已经不在了，请刷新后再试")
        if (!t.live || t.type != "income") {
            return Mutation.Failed("有一笔记录已经不是收入了，请刷新后再试")
        }
        val account =
            Store.accounts.firstOrNull { it.id == t.account_id }
        if (account == null || !account.isActiveLiability()) {
            return Mutation.Failed("有一笔收入不在可还款的负债账户上，请刷新后再试")
        }
        val payFrom =
            sourceAccountIdByCurrency[account.currency]
                ?: return Mutation.Failed("还没有 ${account.currency} 资产账户可以用于还款")
        val payFromAccount =
            Store.accounts.firstOrNull { it.id == payFrom }
        // The payer must still exist, must not be archived and must have the ASSET role.
        if (payFromAccount == null || payFromAccount.archived_at != null || payFromAccount.role != AccountRole.ASSET) {
            return Mutation.Failed("付款账户不可用于还款，请重新选择")
        }
        val repayment = repaymentFromIncome(t, payFromAccount.id, now)
        // Each repayment is validated against the context built once before the loop, and the
        // first error message is returned.
        val errors = validateTransactionDraft(Store.toDraft(repayment), context)
        if (errors.isNotEmpty()) return Mutation.Failed(errors.values.first())
        converted += repayment
    }
    // Reached only when every id passed, which keeps the batch all-or-nothing.
    upsertTxns(converted)
    return null
}
