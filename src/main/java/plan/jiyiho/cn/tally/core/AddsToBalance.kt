/*
 * Formats the first capture group of a regex match as an amount added to a balance.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val AddsToBalance: (MatchResult) -> String = { m ->
    "Adds ${m.groupValues[1]} to the balance; not counted as income or expense"
}
