package plan.jiyiho.cn.tally.core

/** 一次导入批次的摘要。 */
data class ImportBatchSummary(
    val batch_id: String,
    val name: String,
    val source: String,
    /** 批次总行数（含非存活的）。 */
    val count: Int,
    val live_count: Int,
    /** 存活部分的收入/支出合计（分）。 */
    val income_minor: Long,
    val expense_minor: Long,
    val imported_at: Long,
    /** 存活部分没有一笔影响余额。 */
    val balance_neutral: Boolean,
)
