/*
 * Builds a note that the period in capture group 1 counts as repaid.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val PeriodRepaid: (MatchResult) -> String = { m ->
    "Period ${m.groupValues[1]} set to 0 and treated as repaid; not counted in bills or totals"
}
