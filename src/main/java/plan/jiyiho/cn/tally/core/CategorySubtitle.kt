/*
 * Two-argument function that asks the held Merge for a category subtitle within a snapshot.
 */
package plan.jiyiho.cn.tally.core

private class CategorySubtitle(
    private val merge: Merge,
) : (Category, Snapshot) -> String {
    override fun invoke(category: Category, snapshot: Snapshot): String =
        merge.categorySubtitle(category, snapshot)
}
