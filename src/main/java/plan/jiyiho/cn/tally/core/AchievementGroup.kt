package plan.jiyiho.cn.tally.core

/** 分组：入门起步 / 习惯养成 / 储蓄目标 / 负债管家。 */
enum class AchievementGroup { START, HABIT, SAVINGS, STEWARD }
