/*
 * Function object that returns a snapshot's transactions list as it stands on the snapshot.
 */
package plan.jiyiho.cn.tally.core

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal object MergeAnalyzeTransactions1 : (Snapshot) -> List<Transaction> {
    override fun invoke(snapshot: Snapshot): List<Transaction> = snapshot.transactions
}
