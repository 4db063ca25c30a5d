/*
 * Formats a match's first capture group as the amount added to a debt, noting the balance drops.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val IncreasesAmountOwed: (MatchResult) -> String = { m ->
    "Increases the amount owed by ${m.groupValues[1]} (balance goes down); not " +
        "counted as income or expense"
}
