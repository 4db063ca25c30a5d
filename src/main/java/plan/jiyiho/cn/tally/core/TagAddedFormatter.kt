/*
 * Confirms that a tag was added, quoting capture group 1 in curly quotes.
 */
package plan.jiyiho.cn.tally.core

internal object TagAddedFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "Added tag \u201c" + m.groupValues[1] + "\u201d"
}
