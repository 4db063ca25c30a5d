/*
 * Builds a usage line with capture group 1 as the transaction count, always in the plural.
 */
package plan.jiyiho.cn.tally.core

internal object UsedByTransactionsFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "Used by " + m.groupValues[1] + " transactions"
}
