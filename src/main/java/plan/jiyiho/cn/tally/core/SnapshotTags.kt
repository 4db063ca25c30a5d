/*
 * Function object that reads the tag list out of a snapshot.
 */
package plan.jiyiho.cn.tally.core

private object SnapshotTags : (Snapshot) -> List<Tag> {
    override fun invoke(it: Snapshot): List<Tag> = it.tags
}
