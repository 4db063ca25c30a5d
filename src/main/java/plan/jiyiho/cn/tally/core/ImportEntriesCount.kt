/*
 * Turns a match's first capture group into an import-button label.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val ImportEntriesCount: (MatchResult) -> String = { m ->
    "Import ${m.groupValues[1]} entries"
}
