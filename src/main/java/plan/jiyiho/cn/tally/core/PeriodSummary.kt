package plan.jiyiho.cn.tally.core

/**
 * 某时间段内的流水统计汇总。
 *
 * 金额均为 minor 单位；各笔数按流水 type 计。
 */
public data class PeriodSummary(
    val income_minor: Long,
    val expense_minor: Long,
    val net_minor: Long,
    val income_count: Int,
    val expense_count: Int,
    val transfer_count: Int,
    /** 还款笔数。 */
    val repayment_count: Int = 0,
    /** 余额校正笔数。 */
    val adjust_count: Int = 0,
)
