/*
 * Function object converting a tag to JSON through tagJson.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

private object TagJson : (Tag) -> JSONObject {
    override fun invoke(tag: Tag): JSONObject = tagJson(tag)
}
