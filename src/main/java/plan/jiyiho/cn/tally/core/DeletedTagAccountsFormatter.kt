/*
 * Reports a deleted tag, with group 1 as the quoted name and group 2 as the account count; for
 * example, Work and 3 give Deleted tag “Work”: removed from 3 accounts.
 */
package plan.jiyiho.cn.tally.core

internal object DeletedTagAccountsFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Deleted tag \u201c" + m.groupValues[1] + "\u201d: removed from " + m.groupValues[2] +
            " accounts"
}
