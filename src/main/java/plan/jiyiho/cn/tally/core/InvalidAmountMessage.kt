/*
 * Echoes group 1, the rejected amount text, in an error message.
 */
package plan.jiyiho.cn.tally.core

internal object InvalidAmountMessage : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Invalid transaction amount: ${m.groupValues[1]}"
}
