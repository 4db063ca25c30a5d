/*
 * Builds the English line for the vision model reading a bill, ending with the captured group plus
 * "s".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda455 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "The on-device vision model is reading the bill… · ${m.groupValues[1]}s"
    }
}
