/*
 * States that group 1 exceeds the safe calculation range, with group 2 after the colon.
 */
package plan.jiyiho.cn.tally.core

internal object SafeRangeExceededMessage : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${m.groupValues[1]} exceeds the safe calculation range: ${m.groupValues[2]}"
}
