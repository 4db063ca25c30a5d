/*
 * Joins groups 1 and 2 with " accounts · " and ends with " transactions".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule119 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " accounts \u00b7 " + m.groupValues[2] + " transactions"
}
