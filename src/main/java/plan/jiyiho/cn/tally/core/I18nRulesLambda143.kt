/*
 * Puts All and a space before group one, and other groups are ignored.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda143 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "All " + m.groupValues[1]
}
