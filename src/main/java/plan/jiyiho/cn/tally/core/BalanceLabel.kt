/*
 * Appends " balance" to group 1 as matched, so "Cash" gives "Cash balance".
 */
package plan.jiyiho.cn.tally.core

internal object BalanceLabel : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "${m.groupValues[1]} balance"
}
