/*
 * Function object converting an account to JSON through accountJson.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

private object AccountJson : (Account) -> JSONObject {
    override fun invoke(account: Account): JSONObject = accountJson(account)
}
