/*
 * Formats capture groups 1 and 2 as a slash-separated day ratio.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val SlashDays: (MatchResult) -> String = { m ->
    "${m.groupValues[1]} / ${m.groupValues[2]} days"
}
