/*
 * Function object converting a savings entry to JSON through savingsEntryJson.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

private object SavingsEntryJson : (SavingsEntry) -> JSONObject {
    override fun invoke(entry: SavingsEntry): JSONObject = savingsEntryJson(entry)
}
