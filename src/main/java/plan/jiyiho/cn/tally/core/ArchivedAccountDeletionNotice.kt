/*
 * Returns fixed English text on permanently deleting archived accounts along with their
 * transactions; the match is never read, so the output never varies.
 */
package plan.jiyiho.cn.tally.core

internal object ArchivedAccountDeletionNotice : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Archived accounts can be permanently deleted. If transactions remain, they are deleted " +
            "too; the confirmation shows which balances will change. There is no \u201cdelete " +
            "account, keep transactions\u201d option: those transactions would be invisible " +
            "everywhere but remain in backups."
}
