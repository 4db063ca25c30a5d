/*
 * Binds a Merge instance so transactionSubtitleOf can be passed as a (Transaction, Snapshot) ->
 * String function, one call per pair.
 */
package plan.jiyiho.cn.tally.core

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal class MergeAnalyzeTransactions5(private val merge: Merge) : (Transaction, Snapshot) -> String {
    override fun invoke(item: Transaction, snapshot: Snapshot): String = merge.transactionSubtitleOf(item, snapshot)
}
