/*
 * Puts "Deposit ·" before group 1, the reverse of the "N · Deposit" order.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule165 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Deposit · ${m.groupValues[1]}"
}
