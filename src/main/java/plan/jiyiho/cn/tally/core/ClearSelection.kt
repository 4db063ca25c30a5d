/*
 * Holds the independent reset options. Clear reads effective, which turns transactions on whenever
 * accounts is chosen, and any, which detects an empty selection.
 */
package plan.jiyiho.cn.tally.core

/** “重置记账”选项：可多选，未选项一律保留。 */
data class ClearSelection(
    val demo: Boolean = false,
    val accounts: Boolean = false,
    val transactions: Boolean = false,
    val categoriesAndTags: Boolean = false,
) {
    /** 账户挂着流水：删账户而流水原封不动会留下「有流水却无账户」的孤儿。故勾账户必连流水。 */
    val effective: ClearSelection
        get() = if (accounts && !transactions) copy(transactions = true) else this

    val any: Boolean get() = demo || accounts || transactions || categoriesAndTags
}
