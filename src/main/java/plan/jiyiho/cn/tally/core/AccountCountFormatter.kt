/*
 * Builds an account-count phrase from capture group 1, and uses the singular only when that text
 * is exactly "1".
 */
package plan.jiyiho.cn.tally.core

internal object AccountCountFormatter : (MatchResult) -> String {
    /**
     * The check compares text, not numbers, so "01" still gives "01 accounts".
     */
    override fun invoke(m: MatchResult): String = if (m.groupValues[1] == "1") "1 account" else m.groupValues[1] + " accounts"
}
