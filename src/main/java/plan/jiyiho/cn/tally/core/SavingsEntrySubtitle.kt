/*
 * Two-argument function that asks the held Merge for a savings entry subtitle within a snapshot.
 */
package plan.jiyiho.cn.tally.core

private class SavingsEntrySubtitle(
    private val merge: Merge,
) : (SavingsEntry, Snapshot) -> String {
    override fun invoke(entry: SavingsEntry, snapshot: Snapshot): String =
        merge.entrySubtitle(entry, snapshot)
}
