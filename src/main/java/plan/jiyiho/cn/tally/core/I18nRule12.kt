/*
 * Appends " active accounts" to capture group 1 of the regex match.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule12 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " active accounts"
}
