/*
 * Puts a failure label before the text of capture group 1.
 */
package plan.jiyiho.cn.tally.core

internal object CheckFailedFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "Check failed: " + m.groupValues[1]
}
