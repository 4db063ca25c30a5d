/*
 * Wraps Merge.sameEntity as a two-argument predicate, passing the stored jsonOf converter on every
 * call.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal class MergeMergeListDecision1(private val jsonOf: (Any) -> JSONObject) : (Any?, Any?) -> Boolean {
    override fun invoke(item: Any?, remote: Any?): Boolean = Merge.sameEntity(item, remote, jsonOf)
}
