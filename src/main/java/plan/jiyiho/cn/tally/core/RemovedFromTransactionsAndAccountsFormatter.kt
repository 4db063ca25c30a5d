/*
 * Gives a suffix that starts with a colon; group 1 fills the transaction count and group 2 the
 * account count, in that order.
 */
package plan.jiyiho.cn.tally.core

internal object RemovedFromTransactionsAndAccountsFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = ": removed from " +
        m.groupValues[1] + " transactions and " + m.groupValues[2] + " accounts"
}
