/*
 * Prefixes the captured group with "Download interrupted: " to form the English message.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda452 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "Download interrupted: ${m.groupValues[1]}"
    }
}
