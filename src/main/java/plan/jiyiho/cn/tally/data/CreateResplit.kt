/*
 * Replaces a live purchase's installment plan, from one unpaid period on, with a rebuilt plan that
 * has a fee and a new period count, then saves the purchase with that plan. The purchase must
 * exist, be live, have a plan and pass installmentAllowed, and the chosen period must exist and be
 * unpaid. Bad parameters make buildResplitPlan throw IllegalArgumentException, which becomes a
 * Failed result. A failed validateInstallmentPlan check also stops the work before anything is
 * written.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.buildResplitPlan
import plan.jiyiho.cn.tally.core.installmentAllowed
import plan.jiyiho.cn.tally.core.installmentDeductionFor
import plan.jiyiho.cn.tally.core.liveRepaymentIds
import plan.jiyiho.cn.tally.core.periodPaid
import plan.jiyiho.cn.tally.core.validateInstallmentPlan

/**
 * Creates a re-installment based on an existing purchase.
 */
internal suspend fun Db.createResplit(
    purchaseId: String,
    periodIndex: Int,
    feeMinor: Long,
    newPeriodCount: Int,
    firstDueAt: Long,
): Mutation? {
    val parent = Store.transactions.firstOrNull { it.id == purchaseId }
        ?: return Mutation.Failed("这笔分期消费不在了")
    if (!parent.live) return Mutation.Failed("这笔分期消费已经删除")
    val plan = parent.installment
        ?: return Mutation.Failed("这笔消费没有分期计划")
    if (!installmentAllowed(parent, Store.accounts)) {
        return Mutation.Failed("分期只能改到活跃的负债账户")
    }
    val period = plan.periods.firstOrNull { it.index == periodIndex }
        ?: return Mutation.Failed("找不到这一期")
    // periodPaid needs both the live repayment ids and this purchase's deduction to decide whether
    // the period is settled.
    val liveRepayments = liveRepaymentIds(Store.transactions)
    val deduction = installmentDeductionFor(Store.transactions, Store.accounts, purchaseId)
    if (periodPaid(period, liveRepayments, deduction)) {
        return Mutation.Failed("这一期已经还过了，不能再分期")
    }
    // The amount still due on this period, after the deduction, is what gets split again.
    val originalRemaining = deduction.dueMinor(period)
    val nextPlan = try {
        // asOf is the purchase's own occurred_at, not the current time.
        buildResplitPlan(
            plan = plan,
            periodIndex = periodIndex,
            asOf = parent.occurred_at,
            originalRemainingMinor = originalRemaining,
            feeMinor = feeMinor,
            newPeriodCount = newPeriodCount,
            firstDueAt = firstDueAt,
        )
    } catch (e: IllegalArgumentException) {
        // An exception without a message falls back to a generic error.
        return Mutation.Failed(e.message ?: "再分期参数不合法")
    }
    val planError = validateInstallmentPlan(nextPlan).firstOrNull()
    if (planError != null) return Mutation.Failed(planError)
    // The purchase row itself gets the new plan, and no separate transaction is created.
    upsertTxn(
        parent.copy(
            installment = nextPlan,
            updated_at = System.currentTimeMillis(),
        ),
    )
    return null
}
