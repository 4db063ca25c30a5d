/*
 * Builds an import-count summary from the first capture group of a regex match.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val ImportsSoFar: (MatchResult) -> String = { m ->
    "${m.groupValues[1]} imports so far; statistics only, balances unchanged, delete a whole batch anytime."
}
