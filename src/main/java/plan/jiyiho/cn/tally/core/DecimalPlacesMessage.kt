/*
 * Puts group 1 before a fixed two-decimal-places limit message.
 */
package plan.jiyiho.cn.tally.core

internal object DecimalPlacesMessage : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${m.groupValues[1]} supports up to 2 decimal places"
}
