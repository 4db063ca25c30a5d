/*
 * Builds a deletion message with group one in quotes and passes group two to plural for savings
 * goals.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda136 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Deleted “" + m.groupValues[1] + "” and its " + plural(m.groupValues[2], "savings goal", "savings goals")
}
