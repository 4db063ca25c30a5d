/*
 * Follows the captured count with "transactions in use" to form the English text.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda5 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "${m.groupValues[1]} transactions in use"
    }
}
