/*
 * Casts value to JSONArray on every call and returns index i as text, or "" when that index is
 * absent.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONArray

private class JsonArrayText(
    val value: Any,
) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence =
        (value as JSONArray).optString(i, "")
}
