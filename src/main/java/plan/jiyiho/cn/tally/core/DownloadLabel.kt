/*
 * Returns a fixed button label and ignores the match.
 */
package plan.jiyiho.cn.tally.core

internal object DownloadLabel : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = "Download"
}
