/*
 * Explains the net worth rule in fixed text and appends group 1 as the number of excluded
 * accounts.
 */
package plan.jiyiho.cn.tally.core

internal object NetWorthNotice : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Net worth = counted assets \u2212 counted liabilities; each account is counted once " +
            "by role. Opening balances are a balance baseline only and never count as income. " +
            "${m.groupValues[1]} accounts excluded."
}
