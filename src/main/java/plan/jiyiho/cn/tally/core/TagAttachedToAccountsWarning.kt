/*
 * Warns that the tag will be removed from the accounts counted by group 1.
 */
package plan.jiyiho.cn.tally.core

internal object TagAttachedToAccountsWarning : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "This tag is attached to " + m.groupValues[1] + " accounts and will be removed from them."
}
