/*
 * Appends " transactions" to capture group 1 of the supplied regex match.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule101 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " transactions"
}
