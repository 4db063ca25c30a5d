/*
 * Appends capture group 1, unchanged, to a new-version heading.
 */
package plan.jiyiho.cn.tally.core

internal object NewVersionFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "New version " + m.groupValues[1]
}
