/*
 * Builds a deletion warning where group 1 is the active-transaction count and group 2 the account
 * count; for example, 4 and 2 read "4 active transactions and 2 accounts".
 */
package plan.jiyiho.cn.tally.core

internal object TagUsedByTransactionsAndAccountsWarning : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "This tag is used by " +
        m.groupValues[1] + " active transactions and " + m.groupValues[2] +
        " accounts; deleting it removes it from all of them."
}
