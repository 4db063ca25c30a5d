/*
 * Returns fixed text saying currencies stay separate; the match argument is never read.
 */
package plan.jiyiho.cn.tally.core

internal object MultipleCurrenciesSeparateNotice : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Multiple currencies are listed separately, without conversion or summing."
}
