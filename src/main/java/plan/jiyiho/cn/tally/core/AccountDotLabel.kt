/*
 * Joins group 1, passed through en, and raw group 2 with a middle dot.
 */
package plan.jiyiho.cn.tally.core

internal object AccountDotLabel : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${en(m.groupValues[1])} · ${m.groupValues[2]}"
}
