/*
 * Immutable labelled pair of income and expense amounts for one demo point.
 */
package plan.jiyiho.cn.tally.screens

internal data class DemoPoint(
    val label: String,
    val incomeMinor: Long,
    val expenseMinor: Long
)
