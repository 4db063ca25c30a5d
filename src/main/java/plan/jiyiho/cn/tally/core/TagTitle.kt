/*
 * Two-argument function that asks the held Merge for a tag's title.
 */
package plan.jiyiho.cn.tally.core

private class TagTitle(
    private val merge: Merge,
) : (Tag, Snapshot) -> String {
    override fun invoke(tag: Tag, snapshot: Snapshot): String =
        merge.tagTitle(tag, snapshot)
}
