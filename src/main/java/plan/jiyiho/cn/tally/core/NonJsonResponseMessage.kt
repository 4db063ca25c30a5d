/*
 * Reports a non-JSON server reply, using group 1 as the HTTP status.
 */
package plan.jiyiho.cn.tally.core

internal object NonJsonResponseMessage : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "The server did not return JSON (HTTP ${m.groupValues[1]})"
}
