/*
 * Puts Current and a colon before group one and adds no other text.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda142 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Current: " + m.groupValues[1]
}
