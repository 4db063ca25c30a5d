/*
 * Function object that reads the category list out of a snapshot.
 */
package plan.jiyiho.cn.tally.core

private object SnapshotCategories : (Snapshot) -> List<Category> {
    override fun invoke(it: Snapshot): List<Category> = it.categories
}
