/*
 * Appends the categories label to group one, which is used exactly as captured.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda14 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " categories"
}
