/*
 * Prefixes the captured group with "Import failed: " to form the English message.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda453 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "Import failed: ${m.groupValues[1]}"
    }
}
