/*
 * Function object that turns a Category into a JSONObject through categoryJson.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal object MergeSameContent3 : (Category) -> JSONObject {
    override fun invoke(category: Category): JSONObject = categoryJson(category)
}
