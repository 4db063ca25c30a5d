/*
 * Adapts Merge.tagSubtitle into a (Tag, Snapshot) -> String function value, reusing one stored
 * Merge instance for every call.
 */
package plan.jiyiho.cn.tally.core

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal class MergeAnalyzeTags5(private val merge: Merge) : (Tag, Snapshot) -> String {
    override fun invoke(item: Tag, snapshot: Snapshot): String = merge.tagSubtitle(item, snapshot)
}
