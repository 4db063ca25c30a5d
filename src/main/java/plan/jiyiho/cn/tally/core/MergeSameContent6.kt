/*
 * Function object that turns a SavingsEntry into a JSONObject through savingsEntryJson.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal object MergeSameContent6 : (SavingsEntry) -> JSONObject {
    override fun invoke(entry: SavingsEntry): JSONObject = savingsEntryJson(entry)
}
