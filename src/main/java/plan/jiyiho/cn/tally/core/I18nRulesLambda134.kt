/*
 * Appends the limited-categories label to group one, which is copied exactly as captured.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda134 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " categories with limits"
}
