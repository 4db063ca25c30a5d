/*
 * Maps a tag id to a name from look, then from other, and falls back to the id itself.
 */
package plan.jiyiho.cn.tally.core

private class LookupTagName(
    val look: Merge.Lookup,
    val other: Merge.Lookup,
) : (String) -> CharSequence {
    override fun invoke(id: String): CharSequence =
        look.tagName(id) ?: other.tagName(id) ?: id
}
