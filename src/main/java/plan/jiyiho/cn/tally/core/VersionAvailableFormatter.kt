/*
 * Places capture group 1 in a sentence saying that version is available.
 */
package plan.jiyiho.cn.tally.core

internal object VersionAvailableFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "Version " + m.groupValues[1] + " is available"
}
