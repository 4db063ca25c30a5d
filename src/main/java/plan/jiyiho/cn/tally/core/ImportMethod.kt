package plan.jiyiho.cn.tally.core

/** 一个导入支付方式的笔数与金额汇总（金额单位：分）。 */
data class ImportMethod(
    /** 支付方式名。 */
    val name: String,
    val count: Int,
    val expense_minor: Long,
    val income_minor: Long,
)
