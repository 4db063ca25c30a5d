/*
 * Holds one computed billing cycle in minor units; it is settled once nothing is owed, and overdue
 * only when money is owed past the due date.
 */
package plan.jiyiho.cn.tally.core

data class CreditCardStatement(
    val card_id: String,
    val statement_date: Long,
    val period: TimeRange,
    val due_date: Long,
    val statement_spend_minor: Long,
    val repaid_minor: Long,
    val outstanding_minor: Long,
    val unbilled_minor: Long,
    val days_to_due: Long,
) {
    val settled: Boolean get() = outstanding_minor <= 0L
    val overdue: Boolean get() = !settled && days_to_due < 0L
}
