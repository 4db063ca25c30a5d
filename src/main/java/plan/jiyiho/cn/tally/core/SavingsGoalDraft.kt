package plan.jiyiho.cn.tally.core

// 储蓄目标草稿；账户可为空。
data class SavingsGoalDraft(
    val name: String,
    val target_minor: Long,
    val account_id: String?,
    val currency: String,
    val icon: String,
)
