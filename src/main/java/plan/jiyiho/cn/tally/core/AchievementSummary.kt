/*
 * Wraps all achievements with counts and a preview strip, and filters them by group.
 */
package plan.jiyiho.cn.tally.core

/**
 * 成就全集 + 概览。
 * percent = unlocked_count / total。
 */
data class AchievementSummary(
    val all: List<Achievement>,
    val unlocked_count: Int,
    val total: Int,
    val percent: Int,
    /** 概览展示用的徽章条 */
    val preview: List<Achievement>
) {
    fun group(group: AchievementGroup): List<Achievement> = all.filter { it.group == group }
    /**
     * Follows enum declaration order and skips groups with no achievements.
     */
    val groups: List<AchievementGroup> get() = AchievementGroup.entries.filter { g -> all.any { it.group == g } }
}
