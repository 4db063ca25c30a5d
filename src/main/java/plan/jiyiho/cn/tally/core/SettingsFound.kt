/*
 * Builds a search-result count from group 1, so "1" reads singular and "3" gives "3 settings
 * found".
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val SettingsFound: (MatchResult) -> String = { m ->
    val n = m.groupValues[1]
    "$n ${if (n == "1") "setting" else "settings"} found"
}
