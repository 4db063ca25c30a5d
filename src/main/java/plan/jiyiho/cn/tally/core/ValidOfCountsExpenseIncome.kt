/*
 * Builds a summary from four capture groups read in the order valid, total, expense, then income.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val ValidOfCountsExpenseIncome: (MatchResult) -> String = { m ->
    "${m.groupValues[1]} valid (of ${m.groupValues[2]}) · expense " +
        "${m.groupValues[3]} · income ${m.groupValues[4]}"
}
