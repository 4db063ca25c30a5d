/*
 * Builds the merge message for a device with unsynced changes, from group one and group two
 * through en.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda123 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Merged cloud revision " + m.groupValues[1] + " (" + en(m.groupValues[2]) + "); this device still has unsynced " +
            "changes"
}
