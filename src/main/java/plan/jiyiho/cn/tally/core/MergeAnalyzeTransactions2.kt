/*
 * Function object mapping each transaction to its id string.
 */
package plan.jiyiho.cn.tally.core

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal object MergeAnalyzeTransactions2 : (Transaction) -> String {
    override fun invoke(item: Transaction): String = item.id
}
