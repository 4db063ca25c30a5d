/*
 * Pairs a savings goal with its saved, target and remaining amounts in minor units, progress,
 * completion state and entry count.
 */
package plan.jiyiho.cn.tally.core

data class SavingsProgress(
    val goal: SavingsGoal,
    val saved_minor: Long,
    val target_minor: Long,
    val remaining_minor: Long,
    val progress: Double,
    val percent: Int,
    val completed: Boolean,
    val completed_at: Long?,
    val entry_count: Int,
)
