/*
 * Builds a summary line from group 1 as the valid count and groups 2 and 3 as expense and income.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val ValidExpenseIncome: (MatchResult) -> String = { m ->
    "${m.groupValues[1]} valid · expense ${m.groupValues[2]} · " +
        "income ${m.groupValues[3]}"
}
