/*
 * Returns a constant CNY currency label; the match is never read.
 */
package plan.jiyiho.cn.tally.core

internal object CnyCurrencyLabel : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "Chinese yuan \u00b7 CNY"
}
