/*
 * Returns a fixed status sentence; the match argument is ignored.
 */
package plan.jiyiho.cn.tally.core

internal object UpToDateMessage : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = "You're up to date"
}
