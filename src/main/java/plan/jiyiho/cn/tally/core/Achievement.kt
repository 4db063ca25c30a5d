/*
 * Holds one achievement's text, group and progress counts used for a progress bar.
 */
package plan.jiyiho.cn.tally.core

/**
 * 记账成就：
 * unlocked_at = 达成时刻（null = 未达成）；current/target 供进度条。
 */
data class Achievement(
    val id: String,
    val group: AchievementGroup,
    val icon: String,
    val title: String,
    val description: String,
    val current: Int,
    val target: Int,
    val unlocked_at: Long?
) {
    /**
     * Unlocked depends only on whether unlocked_at is set, not on current reaching target.
     */
    val unlocked: Boolean get() = unlocked_at != null
    /** 进度比例 0..1 */
    val ratio: Float get() = if (target > 0) (current.toFloat() / target).coerceIn(0f, 1f) else 0f
}
