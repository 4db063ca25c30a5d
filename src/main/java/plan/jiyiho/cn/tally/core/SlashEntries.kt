/*
 * Formats capture groups 1 and 2 as a slash-separated entry ratio.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val SlashEntries: (MatchResult) -> String = { m ->
    "${m.groupValues[1]} / ${m.groupValues[2]} entries"
}
