/*
 * Function object that reads the account list out of a snapshot.
 */
package plan.jiyiho.cn.tally.core

private object SnapshotAccounts : (Snapshot) -> List<Account> {
    override fun invoke(it: Snapshot): List<Account> = it.accounts
}
