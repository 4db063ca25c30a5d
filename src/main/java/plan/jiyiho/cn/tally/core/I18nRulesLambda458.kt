/*
 * Follows the captured count with "engines flagged" to form the English label.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda458 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "${m.groupValues[1]} engines flagged"
    }
}
