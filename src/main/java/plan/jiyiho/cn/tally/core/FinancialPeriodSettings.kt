/*
 * Immutable settings holder with one field, month_start_day.
 */
package plan.jiyiho.cn.tally.core

data class FinancialPeriodSettings(val month_start_day: Int)
