/*
 * Puts group one in curly quotes in the message keeping a category that merged transactions still
 * reference.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda127 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Keeping category “" + m.groupValues[1] + "”: merged transactions still reference it"
}
