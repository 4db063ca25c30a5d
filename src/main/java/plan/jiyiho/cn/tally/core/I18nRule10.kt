/*
 * Appends " tags" to capture group 1, so the pattern must define that group.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule10 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " tags"
}
