/*
 * Builds an input hint whose upper bound comes from capture group 1.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val PeriodsRange: (MatchResult) -> String = { m ->
    "Enter any number of periods from 1 to ${m.groupValues[1]}."
}
