/*
 * Returns a constant USD currency label; the match is never read.
 */
package plan.jiyiho.cn.tally.core

internal object UsdCurrencyLabel : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "US dollar \u00b7 USD"
}
