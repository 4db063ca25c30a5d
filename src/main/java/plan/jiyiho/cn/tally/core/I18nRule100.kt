/*
 * Appends " accounts" to group 1; an unmatched optional group leaves the prefix empty.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule100 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " accounts"
}
