/*
 * Places group 1, after passing it through en, in parentheses after the replacement notice.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule111 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Replaced this device with the cloud copy (" + en(m.groupValues[1]) + ")"
}
