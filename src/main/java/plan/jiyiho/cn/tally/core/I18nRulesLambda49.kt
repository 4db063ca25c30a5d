/*
 * Fills the three capture groups, in order, as expense category, income category and tag counts in
 * English.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda49 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "${m.groupValues[1]} expense categories · ${m.groupValues[2]} income categories · ${m.groupValues[3]} tags"
    }
}
