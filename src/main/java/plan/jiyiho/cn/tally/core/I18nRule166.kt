/*
 * Puts "Withdraw ·" before group 1, using the verb rather than "Withdrawal".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule166 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Withdraw · ${m.groupValues[1]}"
}
