/*
 * Builds the English incomplete-download message, showing groups 1 and 2 joined by a slash.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda451 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "Download incomplete (${m.groupValues[1]} / ${m.groupValues[2]}); please retry"
    }
}
