/*
 * Reports a deleted tag from three groups: name, transaction count and account count; both counts
 * always get plural words, even for 1.
 */
package plan.jiyiho.cn.tally.core

internal object DeletedTagTransactionsAndAccountsFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "Deleted tag \u201c" + m.groupValues[1] +
        "\u201d: removed from " + m.groupValues[2] + " transactions and " + m.groupValues[3] +
        " accounts"
}
