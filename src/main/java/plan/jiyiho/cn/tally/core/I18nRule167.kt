/*
 * Joins group 1 and group 2 as "N · Target M"; the regex needs both groups.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule167 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${m.groupValues[1]} · Target ${m.groupValues[2]}"
}
