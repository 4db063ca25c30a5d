/*
 * Puts Not detected and a space before group one and copies it unchanged.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda144 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Not detected " + m.groupValues[1]
}
