/*
 * Builds an import summary from a match, where group 1 gives total imports and group 2 the older
 * batches.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val ImportsSoFarOlderVersion: (MatchResult) -> String = { m ->
    "${m.groupValues[1]} imports so far; ${m.groupValues[2]} of them came from an " +
        "older version and still affect balances. You can delete a whole batch anytime."
}
