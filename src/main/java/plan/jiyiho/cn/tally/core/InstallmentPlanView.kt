package plan.jiyiho.cn.tally.core

/** A derived per-plan view. */
data class InstallmentPlanView(
    val purchase: Transaction,
    val plan: InstallmentPlan,
    val account: Account,
    val paid_count: Int,
    val due_this_month_minor: Long,
    val next_unpaid: InstallmentPeriod?,
)
