/*
 * Echoes group 1 after a fixed note that a transfer lacks an account.
 */
package plan.jiyiho.cn.tally.core

internal object MissingTransferAccountMessage : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Transfer is missing an account: ${m.groupValues[1]}"
}
