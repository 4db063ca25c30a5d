/*
 * Two-argument function that asks the held Merge for an account title.
 */
package plan.jiyiho.cn.tally.core

private class AccountTitle(
    private val merge: Merge,
) : (Account, Snapshot) -> String {
    override fun invoke(account: Account, snapshot: Snapshot): String =
        merge.accountTitle(account, snapshot)
}
