/*
 * Reports group 1's text as the amount that is available to deposit.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule168 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${m.groupValues[1]} available to deposit"
}
