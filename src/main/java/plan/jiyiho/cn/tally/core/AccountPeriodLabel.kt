/*
 * Formats an account period: groups 1 to 3 each pass through en, joined by "period:" and an en
 * dash.
 */
package plan.jiyiho.cn.tally.core

internal object AccountPeriodLabel : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${en(m.groupValues[1])} period: ${en(m.groupValues[2])} \u2013 ${en(m.groupValues[3])}"
}
