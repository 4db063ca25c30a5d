/*
 * Builds a total-settings line from group 1, singular only when the text is exactly 1.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val SettingsInTotal: (MatchResult) -> String = { m ->
    val n = m.groupValues[1]
    "$n ${if (n == "1") "setting" else "settings"} in total · groups grow with new features"
}
