/*
 * Appends " changed in the cloud" to group 1 of the match.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule115 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " changed in the cloud"
}
