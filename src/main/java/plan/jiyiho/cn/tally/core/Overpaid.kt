/*
 * Labels an overpayment amount taken from a match's first capture group.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val Overpaid: (MatchResult) -> String = { m ->
    "Overpaid ${m.groupValues[1]}"
}
