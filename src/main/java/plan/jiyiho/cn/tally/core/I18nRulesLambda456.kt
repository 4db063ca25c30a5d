/*
 * Builds the English picture-study progress line, ending with the captured group plus "s".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda456 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "Diandian is studying the picture · ${m.groupValues[1]}s"
    }
}
