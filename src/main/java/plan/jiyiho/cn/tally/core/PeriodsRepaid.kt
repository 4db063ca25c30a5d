/*
 * Builds a repaid note for the span of periods running from capture group 1 to group 2.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val PeriodsRepaid: (MatchResult) -> String = { m ->
    "Periods ${m.groupValues[1]}–${m.groupValues[2]} set to 0 and treated as " +
        "repaid; not counted in bills or totals"
}
