/*
 * Puts group one in curly quotes in the message keeping a savings goal that merged entries still
 * reference.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda128 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Keeping savings goal “" + m.groupValues[1] + "”: merged entries still reference it"
}
