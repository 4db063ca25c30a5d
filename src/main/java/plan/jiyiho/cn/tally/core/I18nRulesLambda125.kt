/*
 * Builds the bare merge message from group one, then group two through en in parentheses.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda125 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Merged cloud revision " + m.groupValues[1] + " (" + en(m.groupValues[2]) + ")"
}
