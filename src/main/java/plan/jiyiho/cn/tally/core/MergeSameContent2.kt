/*
 * Function object that turns a Transaction into a JSONObject through transactionJson.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal object MergeSameContent2 : (Transaction) -> JSONObject {
    override fun invoke(transaction: Transaction): JSONObject = transactionJson(transaction)
}
