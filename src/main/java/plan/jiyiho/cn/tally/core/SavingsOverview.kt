/*
 * Bundles per-goal progress with per-currency totals; the counts are derived from goals, while the
 * currency fields are supplied when the object is built.
 */
package plan.jiyiho.cn.tally.core

// 储蓄总览；按币种分别汇总。
data class SavingsOverview(
    val goals: List<SavingsProgress>,
    val by_currency: List<SavingsCurrencyTotal>,
    val single_currency: SavingsCurrencyTotal?,
    val mixed_currency: Boolean,
) {
    val goal_count: Int get() = goals.size
    val completed_count: Int get() = goals.count { it.completed }

    /**
     * Returns the first matching currency total, or null when there is none.
     */
    fun currency(currency: String): SavingsCurrencyTotal? =
        by_currency.firstOrNull { it.currency == currency }
}
