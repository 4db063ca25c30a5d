/*
 * Function object that reads the savings entry list out of a snapshot.
 */
package plan.jiyiho.cn.tally.core

private object SnapshotSavingsEntries : (Snapshot) -> List<SavingsEntry> {
    override fun invoke(it: Snapshot): List<SavingsEntry> = it.savings_entries
}
