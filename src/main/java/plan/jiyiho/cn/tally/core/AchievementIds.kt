/*
 * Defines fixed string ids for achievements, separate from any shown text.
 */
package plan.jiyiho.cn.tally.core

/** 稳定 id（与显示文案无关） */
object AchievementIds {
    /**
     * Keep existing values unchanged, because these strings are meant to stay stable even when
     * display text changes.
     */
    const val FIRST_TXN = "first_txn"
    const val DAYS_7 = "days_7"
    const val DAYS_30 = "days_30"
    const val STREAK_7 = "streak_7"
    const val STREAK_30 = "streak_30"
    const val TXNS_100 = "txns_100"
    const val CATEGORIES_10 = "categories_10"
    const val FIRST_INCOME = "first_income"
    const val TAGS_5 = "tags_5"
    const val GOAL_1 = "goal_1"
    const val GOAL_3 = "goal_3"
    const val SAVE_MONTHS_3 = "save_months_3"
    const val FIRST_REPAYMENT = "first_repayment"
    const val FIRST_TRANSFER = "first_transfer"
    const val YEAR_1 = "year_1"
}
