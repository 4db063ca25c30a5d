/*
 * Bundles per-currency totals, an optional single total, exclusion count and balances.
 */
package plan.jiyiho.cn.tally.core

data class NetWorthSnapshot(val by_currency: List<CurrencyWorth>, val single_currency: CurrencyWorth?, val mixed_currency: Boolean, val excluded_accounts: Int, val balances: Map<String, Long>)
