/*
 * Returns a fixed note that multi-currency totals are not converted; the match is never read.
 */
package plan.jiyiho.cn.tally.core

internal object MultipleCurrenciesNotice : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "This ledger has multiple currencies. Totals are not converted; see account balances for each currency."
}
