package plan.jiyiho.cn.tally.core

/**
 * One period due in a reminder window — the basis of a single installment
 * reminder line. [view] carries the plan (and its purchase) and [period] is the
 * due slice within the window.
 */
data class InstallmentReminderRow(
    val view: InstallmentPlanView,
    val period: InstallmentPeriod,
    val days_left: Int,
)
