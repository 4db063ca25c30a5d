/*
 * Formats the transfer and repayment counts from groups 1 and 2, each followed by its own noun.
 */
package plan.jiyiho.cn.tally.core

internal object TransferRepaymentCountFormat : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = buildString {
        append(m.groupValues[1])
        append(" ")
        // A noun is singular only when its count text is exactly "1", so "1" and "3" give "1
        // transfer, 3 repayments".
        append(if (m.groupValues[1] == "1") "transfer" else "transfers")
        append(", ")
        append(m.groupValues[2])
        append(" ")
        append(if (m.groupValues[2] == "1") "repayment" else "repayments")
    }
}
