/*
 * Builds the English cloud-rules status for a failed check, placing the captured group right after
 * "r".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda47 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "Cloud rules r${m.groupValues[1]} · check failed, still using current rules"
    }
}
