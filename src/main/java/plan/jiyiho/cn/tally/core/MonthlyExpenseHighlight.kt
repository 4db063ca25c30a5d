package plan.jiyiho.cn.tally.core

/** 月度单笔支出摘要 */
data class MonthlyExpenseHighlight(
    val merchant: String,
    val categoryName: String,
    val amountMinor: Long,
    val occurredAt: Long,
)
