/*
 * Appends installments to group one, which is used exactly as captured, with no formatting.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda131 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " installments"
}
