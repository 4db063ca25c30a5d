/*
 * Yields "Exported" followed by group 1 inside curly double quotes, with nothing after it.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule104 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Exported \u201c" + m.groupValues[1] + "\u201d"
}
