/*
 * Builds the English on-device vision label, following the captured group directly with "s".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda454 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "On-device vision ${m.groupValues[1]}s"
    }
}
