/*
 * Reports the cloud data size from group 1 and the limit from group 2, both in MB as matched text.
 */
package plan.jiyiho.cn.tally.core

internal object CloudLimitMessage : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Cloud data ${m.groupValues[1]} MB exceeds the ${m.groupValues[2]} MB limit"
}
