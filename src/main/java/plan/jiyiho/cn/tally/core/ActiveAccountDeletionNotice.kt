/*
 * Returns fixed English text refusing deletion of active accounts and pointing to archiving; the
 * match is never read, so every match gives the same notice.
 */
package plan.jiyiho.cn.tally.core

internal object ActiveAccountDeletionNotice : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Active accounts cannot be deleted: removing one breaks the balance history " +
            "and throws off net worth and statistics. Archive accounts you no longer use. " +
            "They leave the entry options; history and existing figures stay unchanged, and " +
            "you can restore them anytime."
}
