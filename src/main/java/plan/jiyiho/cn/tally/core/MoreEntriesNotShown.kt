/*
 * Builds a preview footer whose hidden-entry count comes from capture group 1.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val MoreEntriesNotShown: (MatchResult) -> String = { m ->
    "${m.groupValues[1]} more entries aren't shown; all of them are imported at once " +
        "after you confirm."
}
