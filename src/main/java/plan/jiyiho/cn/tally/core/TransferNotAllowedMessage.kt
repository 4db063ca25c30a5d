/*
 * Names the two currencies in groups 1 and 2 that cannot transfer directly and advises recording
 * an exchange first.
 */
package plan.jiyiho.cn.tally.core

internal object TransferNotAllowedMessage : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${m.groupValues[1]} and ${m.groupValues[2]} cannot be transferred directly. " +
            "Record a currency exchange first."
}
