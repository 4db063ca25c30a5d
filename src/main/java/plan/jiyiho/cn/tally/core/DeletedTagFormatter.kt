/*
 * Confirms that a tag was deleted, quoting capture group 1 in curly quotes.
 */
package plan.jiyiho.cn.tally.core

internal object DeletedTagFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "Deleted tag \u201c" + m.groupValues[1] + "\u201d"
}
