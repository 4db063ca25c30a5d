/*
 * Binds a Merge instance so its transactionTitleOf can be passed around as a (Transaction,
 * Snapshot) -> String function.
 */
package plan.jiyiho.cn.tally.core

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal class MergeAnalyzeTransactions4(private val merge: Merge) : (Transaction, Snapshot) -> String {
    override fun invoke(item: Transaction, snapshot: Snapshot): String = merge.transactionTitleOf(item, snapshot)
}
