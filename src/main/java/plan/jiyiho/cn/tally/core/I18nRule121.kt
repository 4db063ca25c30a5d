/*
 * Reads three groups: group 1 as the revision, group 2 passed through en in parentheses, and group
 * 3 as the count of kept items.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule121 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Merged cloud revision " + m.groupValues[1] + " (" + en(m.groupValues[2]) +
            "); " + m.groupValues[3] + " referenced items kept; this device still has unsynced changes"
}
