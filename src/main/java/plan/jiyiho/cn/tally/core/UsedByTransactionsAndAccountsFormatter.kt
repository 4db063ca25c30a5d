/*
 * Joins the transaction count from group 1 and the account count from group 2 with a middle dot.
 */
package plan.jiyiho.cn.tally.core

internal object UsedByTransactionsAndAccountsFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "Used by " + m.groupValues[1] + " transactions \u00b7 " +
        m.groupValues[2] + " accounts"
}
