package plan.jiyiho.cn.tally.core

// 储蓄目标的档案；不保存已存金额。
data class SavingsGoal(
    val id: String,
    val name: String,
    val target_minor: Long,
    val account_id: String,
    val currency: String,
    val icon: String,
    val created_at: Long,
    val updated_at: Long,
)
