/*
 * Puts "v" before group 1 and adds group 2 as the schema after a middle dot; for example, 2.1 and
 * 7 give "v2.1 · local data schema 7".
 */
package plan.jiyiho.cn.tally.core

internal object VersionSchemaFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "v" + m.groupValues[1] + " \u00b7 local data schema " + m.groupValues[2]
}
