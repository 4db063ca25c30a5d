/*
 * Function object that turns a Tag into a JSONObject through tagJson.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal object MergeSameContent4 : (Tag) -> JSONObject {
    override fun invoke(tag: Tag): JSONObject = tagJson(tag)
}
