/*
 * Builds the English status for verified cloud rules, placing the captured group right after "r".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda46 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "Cloud rules r${m.groupValues[1]} · signature verified"
    }
}
