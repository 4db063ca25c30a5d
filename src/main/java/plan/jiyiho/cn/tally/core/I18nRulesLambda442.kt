/*
 * Rewrites a regex match into an English "X / Y months" label from the first two capture groups,
 * in order.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda442 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "${m.groupValues[1]} / ${m.groupValues[2]} months"
    }
}
