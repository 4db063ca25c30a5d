/*
 * Builds an English merge message from three captured groups, with only the second passed through
 * en.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda122 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Merged cloud revision " + m.groupValues[1] + " (" + en(m.groupValues[2]) + "); " + m.groupValues[3] + " " +
            "referenced items kept; both sides now match"
}
