/*
 * Labels built-in rules, passing the captured group through en before appending it.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda48 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "Built-in rules · ${en(m.groupValues[1])}"
    }
}
