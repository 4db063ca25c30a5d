/*
 * Two-argument function that asks the held Merge for an account subtitle within a snapshot.
 */
package plan.jiyiho.cn.tally.core

private class AccountSubtitle(
    private val merge: Merge,
) : (Account, Snapshot) -> String {
    override fun invoke(account: Account, snapshot: Snapshot): String =
        merge.accountSubtitle(account, snapshot)
}
