/*
 * Formats English batch progress: group 1 is the current batch and group 2 the total.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda447 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "Analyzing batch ${m.groupValues[1]} of ${m.groupValues[2]}…"
    }
}
