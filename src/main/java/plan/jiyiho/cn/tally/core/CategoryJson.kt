/*
 * Function object converting a category to JSON through categoryJson.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

private object CategoryJson : (Category) -> JSONObject {
    override fun invoke(category: Category): JSONObject = categoryJson(category)
}
