/*
 * Puts "Export failed: " before capture group 1 and inserts the group unchanged.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule105 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Export failed: " + m.groupValues[1]
}
