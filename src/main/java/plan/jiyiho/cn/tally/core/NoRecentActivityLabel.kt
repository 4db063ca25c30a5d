/*
 * Inserts group 1 as the month count into a no-activity message.
 */
package plan.jiyiho.cn.tally.core

internal object NoRecentActivityLabel : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "No income or expenses in the last ${m.groupValues[1]} months"
}
