/*
 * Attaches, changes or clears (with a null plan) the installment plan on a live purchase. A
 * non-null plan must pass installmentAllowed and validateInstallmentPlan. The merged plan is then
 * checked against live repayments before the purchase is upserted with a fresh updated_at.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.InstallmentPlan
import plan.jiyiho.cn.tally.core.installmentAllowed
import plan.jiyiho.cn.tally.core.installmentPaidEditError
import plan.jiyiho.cn.tally.core.liveRepaymentIds
import plan.jiyiho.cn.tally.core.validateInstallmentPlan

internal suspend fun Db.setInstallmentPlan(
    plan: InstallmentPlan?,
    purchaseId: String,
): Mutation? {
    val purchase = Store.transactions.find { it.id == purchaseId }
        ?: return Mutation.Failed("这笔消费不在了")
    if (!purchase.live) {
        return Mutation.Failed("这笔消费已经删除")
    }
    if (plan != null) {
        if (!installmentAllowed(purchase, Store.accounts)) {
            return Mutation.Failed("只有负债账户上的支出才能设置分期")
        }
        validateInstallmentPlan(plan).firstOrNull()?.let { return Mutation.Failed(it) }
    }
    // Merging and the paid-edit check also run for a null plan, so removing a plan passes through
    // installmentPaidEditError too.
    val merged = Store.mergeInstallmentPaidFlags(purchase.installment, plan)
    val paidError = installmentPaidEditError(
        purchase.installment,
        merged,
        liveRepaymentIds(Store.transactions),
    )
    if (paidError != null) {
        return Mutation.Failed(paidError)
    }
    upsertTxn(
        purchase.copy(
            updated_at = System.currentTimeMillis(),
            installment = merged,
        ),
    )
    return null
}
