/*
 * Formats capture groups 1 and 2 as a slash-separated goal ratio.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val SlashGoals: (MatchResult) -> String = { m ->
    "${m.groupValues[1]} / ${m.groupValues[2]} goals"
}
