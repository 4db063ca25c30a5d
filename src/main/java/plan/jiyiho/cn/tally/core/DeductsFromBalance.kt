/*
 * Builds a balance-deduction note from the first capture group of a match.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val DeductsFromBalance: (MatchResult) -> String = { m ->
    "Deducts ${m.groupValues[1]} from the balance; not counted as income or expense"
}
