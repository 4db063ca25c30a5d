package plan.jiyiho.cn.tally.core

/** 月度收支汇总 */
data class MonthlyPoint(
    val key: String,
    val income_minor: Long,
    val expense_minor: Long,
    val net_minor: Long,
)
