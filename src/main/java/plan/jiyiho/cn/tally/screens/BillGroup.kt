/*
 * Immutable group of bill rows under a key and a time, with precomputed income, expense and net
 * totals.
 */
package plan.jiyiho.cn.tally.screens

internal class BillGroup(
    val key: String,
    val occurredAt: Long,
    val items: List<BillRow>,
    val incomeMinor: Long,
    val expenseMinor: Long,
    val netMinor: Long,
)
