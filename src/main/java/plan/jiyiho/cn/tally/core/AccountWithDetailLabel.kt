/*
 * Renders group 1 through en, then group 2 through en in parentheses.
 */
package plan.jiyiho.cn.tally.core

internal object AccountWithDetailLabel : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${en(m.groupValues[1])} (${en(m.groupValues[2])})"
}
