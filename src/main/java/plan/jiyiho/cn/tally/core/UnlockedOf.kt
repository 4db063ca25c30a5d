/*
 * Builds an unlock progress label from groups 1 (unlocked) and 2 (total).
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val UnlockedOf: (MatchResult) -> String = { m ->
    "Unlocked ${m.groupValues[1]} of ${m.groupValues[2]}"
}
