/*
 * Appends the word archived to group one and adds nothing before it.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda13 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " archived"
}
