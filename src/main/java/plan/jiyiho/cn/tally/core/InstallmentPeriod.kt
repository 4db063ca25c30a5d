package plan.jiyiho.cn.tally.core

/** 分期计划中的一期。 */
data class InstallmentPeriod(
    val index: Int,
    val due_at: Long,
    val amount_minor: Long,
    val paid_at: Long? = null,
    val repayment_id: String? = null,
    val resplit_from: Int? = null,
    val recognition_at: Long? = null,
)
