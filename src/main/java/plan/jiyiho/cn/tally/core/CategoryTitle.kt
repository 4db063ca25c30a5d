/*
 * Two-argument function that asks the held Merge for a category title within a snapshot.
 */
package plan.jiyiho.cn.tally.core

private class CategoryTitle(
    private val merge: Merge,
) : (Category, Snapshot) -> String {
    override fun invoke(category: Category, snapshot: Snapshot): String =
        merge.categoryTitle(category, snapshot)
}
