/*
 * Wraps group one in parentheses after Archived, and other groups are ignored.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda129 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Archived (" + m.groupValues[1] + ")"
}
