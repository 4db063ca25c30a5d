/*
 * Emits "N categories in total", with N copied verbatim from group 1.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule15 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${m.groupValues[1]} categories in total"
}
