/*
 * Inserts group 1 between "Changes from " and " pending upload".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule112 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Changes from " + m.groupValues[1] + " pending upload"
}
