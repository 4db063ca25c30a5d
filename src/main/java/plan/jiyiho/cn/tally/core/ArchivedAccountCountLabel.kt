/*
 * Appends the archived count from group 2 to group 1 passed through en.
 */
package plan.jiyiho.cn.tally.core

internal object ArchivedAccountCountLabel : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${en(m.groupValues[1])}, ${m.groupValues[2]} archived."
}
