/*
 * Builds the English low-storage message, inserting the captured group as the extra space needed.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda449 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "Not enough storage; at least ${m.groupValues[1]} more is needed"
    }
}
