/*
 * Appends " changed on this device" to group 1 of the match.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule114 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " changed on this device"
}
