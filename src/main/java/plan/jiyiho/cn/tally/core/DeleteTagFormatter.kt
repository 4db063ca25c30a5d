/*
 * Puts capture group 1 in typographic quotes after a delete-tag label.
 */
package plan.jiyiho.cn.tally.core

internal object DeleteTagFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "Delete tag \u201c" + m.groupValues[1] + "\u201d"
}
