/*
 * Reports a deleted tag with group 1 as its quoted name and group 2 as the transaction count,
 * always in the plural.
 */
package plan.jiyiho.cn.tally.core

internal object DeletedTagTransactionsFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Deleted tag \u201c" + m.groupValues[1] + "\u201d: removed from " + m.groupValues[2] +
            " transactions"
}
