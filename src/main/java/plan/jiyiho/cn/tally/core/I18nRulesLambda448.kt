/*
 * Prefixes the first captured group with "AI · " to form an English label.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda448 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "AI · ${m.groupValues[1]}"
    }
}
