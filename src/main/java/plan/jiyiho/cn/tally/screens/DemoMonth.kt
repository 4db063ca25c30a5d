/*
 * Immutable monthly demo totals, whose net figure is derived rather than stored.
 */
package plan.jiyiho.cn.tally.screens

internal data class DemoMonth(
    val label: String,
    val caption: String,
    val incomeMinor: Long,
    val expenseMinor: Long,
    val incomeCount: Int,
    val expenseCount: Int
) {
    /**
     * Recomputed on every read, so negative when expense exceeds income, e.g. 500 - 800 gives
     * -300.
     */
    val netMinor: Long get() = incomeMinor - expenseMinor
}
