/*
 * Confirms that a tag was updated, quoting capture group 1 in curly quotes.
 */
package plan.jiyiho.cn.tally.core

internal object UpdatedTagFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "Updated tag \u201c" + m.groupValues[1] + "\u201d"
}
