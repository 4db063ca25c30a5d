/*
 * Builds an empty-search message that quotes the match's first capture group.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val NoSettingsFound: (MatchResult) -> String = { m ->
    "No settings found for “${m.groupValues[1]}”"
}
