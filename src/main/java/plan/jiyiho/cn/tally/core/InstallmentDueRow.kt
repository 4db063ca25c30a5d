package plan.jiyiho.cn.tally.core

/**
 * 「分期待还」一行：哪笔分期、哪一期。
 */
data class InstallmentDueRow(
    val view: InstallmentPlanView,
    val period: InstallmentPeriod,
)
