/*
 * Tags group 1 as a deposit entry, giving "N · Deposit" with a middle dot.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule163 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${m.groupValues[1]} · Deposit"
}
