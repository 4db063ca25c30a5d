/*
 * Gives a suffix that starts with a colon and uses capture group 1 as the transaction count.
 */
package plan.jiyiho.cn.tally.core

internal object RemovedFromTransactionsFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = ": removed from " + m.groupValues[1] + " transactions"
}
