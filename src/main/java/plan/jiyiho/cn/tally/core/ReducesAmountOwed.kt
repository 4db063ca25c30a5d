/*
 * Formats capture group 1 as the amount cut from a debt, with the balance rising.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val ReducesAmountOwed: (MatchResult) -> String = { m ->
    "Reduces the amount owed by ${m.groupValues[1]} (balance goes up); not counted " +
        "as income or expense"
}
