/*
 * Settles one installment period of a purchase by writing a confirmed repayment row and the
 * purchase with that period marked paid. invoke checks, in order, that the purchase exists, is
 * live, has an installment plan, passes installmentAllowed, has the requested period still unpaid,
 * and has a usable same-currency asset account to pay from. Every failed check returns
 * Mutation.Failed before anything is written. On success, both rows go to the database in a single
 * upsertTxns call, and invoke returns null.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.AccountRole
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.TransactionContext
import plan.jiyiho.cn.tally.core.installmentAllowed
import plan.jiyiho.cn.tally.core.installmentDeductionFor
import plan.jiyiho.cn.tally.core.liveRepaymentIds
import plan.jiyiho.cn.tally.core.markInstallmentPeriodPaid
import plan.jiyiho.cn.tally.core.periodPaid
import plan.jiyiho.cn.tally.core.validateTransactionDraft

/**
 * Settles one installment period: records a confirmed `repayment` from a chosen
 * asset account to the purchase's liability account and marks the period paid
 * with the repayment id.
 */
internal class SettleInstallmentMutation(
    private val purchaseId: String,
    private val periodIndex: Int,
    private val fromAccountId: String,
) : StoreMutation {
    override fun invoke(db: Db): Mutation? {
        val purchase = Store.transactions.firstOrNull { it.id == purchaseId }
            ?: return Mutation.Failed("这笔分期消费不在了")
        if (!purchase.live) return Mutation.Failed("这笔分期消费已经删除")
        val installment = purchase.installment
            ?: return Mutation.Failed("这笔消费没有分期计划")
        if (!installmentAllowed(purchase, Store.accounts)) {
            return Mutation.Failed("分期只能还到活跃的负债账户")
        }

        // Whether a period counts as paid depends on the live repayment ids and this purchase's
        // deduction, so settling the same period twice fails at the periodPaid check.
        val repaymentIds = liveRepaymentIds(Store.transactions)
        val deduction = installmentDeductionFor(Store.transactions, Store.accounts, purchaseId)
        val period = installment.periods.firstOrNull { it.index == periodIndex }
            ?: return Mutation.Failed("找不到这一期")
        if (periodPaid(period, repaymentIds, deduction)) {
            return Mutation.Failed("这一期已经还过了")
        }

        // The purchase's own account is the liability the repayment is credited to; if that
        // account is gone, nothing is settled.
        val debtAccount = Store.accounts.firstOrNull { it.id == purchase.account_id }
            ?: return Mutation.Failed("还款账户不在了")
        val assetAccount = Store.accounts.firstOrNull { it.id == fromAccountId }
        // The payer must exist, must not be archived and must have role ASSET.
        if (assetAccount == null || assetAccount.archived_at != null ||
            assetAccount.role != AccountRole.ASSET
        ) {
            return Mutation.Failed("请选择一个可用的资产账户付款")
        }
        // Amounts are in minor units with no conversion, so a mismatched currency is refused
        // rather than converted.
        if (assetAccount.currency != debtAccount.currency) {
            return Mutation.Failed("${assetAccount.currency} 与 ${debtAccount.currency} 不能直接还款")
        }

        // One timestamp serves as the transaction date, created_at, updated_at, the paid time and
        // part of the key, e.g. purchase p1 period 3 gives "inst-p1-3-<now>".
        val now = System.currentTimeMillis()
        // Money moves from the asset account to the purchase's liability account.
        val repayment = Transaction(
            Store.newId(),
            "repayment",
            period.amount_minor,
            now,
            null,
            null,
            assetAccount.id,
            debtAccount.id,
            "",
            "",
            emptyList(),
            null,
            "inst-$purchaseId-${period.index}-$now",
            "confirmed",
            now,
            now,
            null,
        )
        val context = TransactionContext(Store.accounts, Store.categories, Store.tags, now)
        // The repayment goes through the same draft validation as a manual entry; on failure, only
        // the first message is returned and neither row is written.
        val errors = validateTransactionDraft(Store.toDraft(repayment), context)
        if (errors.isNotEmpty()) return Mutation.Failed(errors.values.first())

        val paidPurchase = purchase.copy(
            updated_at = now,
            installment = markInstallmentPeriodPaid(installment, period.index, repayment.id, now),
        )
        db.upsertTxns(listOf(repayment, paidPurchase))
        return null
    }

}
