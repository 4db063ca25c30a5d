/*
 * Echoes group 1 as the duplicated transaction ID in an error message.
 */
package plan.jiyiho.cn.tally.core

internal object DuplicateTransactionIdMessage : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Duplicate transaction ID: ${m.groupValues[1]}"
}
