/*
 * Two-argument function that asks the held Merge for a savings entry title within a snapshot.
 */
package plan.jiyiho.cn.tally.core

private class SavingsEntryTitle(
    private val merge: Merge,
) : (SavingsEntry, Snapshot) -> String {
    override fun invoke(entry: SavingsEntry, snapshot: Snapshot): String =
        merge.entryTitle(entry, snapshot)
}
