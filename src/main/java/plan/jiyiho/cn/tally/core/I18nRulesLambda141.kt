/*
 * Wraps group one in parentheses after the View all label and ignores other groups.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda141 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "View all (" + m.groupValues[1] + ")"
}
