/*
 * Inserts group 1 as the archived-account count into a fixed hint about restoring from the Assets
 * page.
 */
package plan.jiyiho.cn.tally.core

internal object ArchivedAccountsNotice : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "This ledger has ${m.groupValues[1]} archived accounts. Restore one on the " +
            "Assets page to keep recording."
}
