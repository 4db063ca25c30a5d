package plan.jiyiho.cn.tally.core

// 按币种聚合的储蓄口径。
data class SavingsCurrencyTotal(
    val currency: String,
    val saved_minor: Long,
    val target_minor: Long,
    val goal_count: Int,
    val completed_count: Int,
    val progress: Double,
    val percent: Int,
)
