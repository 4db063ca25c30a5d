/*
 * Tags group 1 as a withdrawal, giving "N · Withdrawal" with a middle dot.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule164 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${m.groupValues[1]} · Withdrawal"
}
