/*
 * Builds "Last N months" from group 1, so "6" gives "Last 6 months".
 */
package plan.jiyiho.cn.tally.core

internal object LastMonthsLabel : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "Last ${m.groupValues[1]} months"
}
