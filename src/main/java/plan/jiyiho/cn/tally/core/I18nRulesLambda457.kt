/*
 * Prefixes the captured group with "Spot-check · " to form the English label.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda457 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "Spot-check · ${m.groupValues[1]}"
    }
}
