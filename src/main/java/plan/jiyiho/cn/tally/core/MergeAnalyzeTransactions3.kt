/*
 * Function object that turns a transaction into a JSONObject by delegating to transactionJson.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal object MergeAnalyzeTransactions3 : (Transaction) -> JSONObject {
    override fun invoke(item: Transaction): JSONObject = transactionJson(item)
}
