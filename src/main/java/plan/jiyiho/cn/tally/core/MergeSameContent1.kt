/*
 * Function object that turns an Account into a JSONObject through accountJson.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal object MergeSameContent1 : (Account) -> JSONObject {
    override fun invoke(account: Account): JSONObject = accountJson(account)
}
