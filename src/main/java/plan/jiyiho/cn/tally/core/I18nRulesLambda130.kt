/*
 * Wraps group one in parentheses after Deleted, and other groups are ignored.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda130 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Deleted (" + m.groupValues[1] + ")"
}
