/*
 * Holds added, updated and deleted counts for the local and remote sides, all defaulting to zero,
 * with per-side totals.
 */
package plan.jiyiho.cn.tally.core

data class MergeCounts(
    val localAdded: Int = 0,
    val localUpdated: Int = 0,
    val localDeleted: Int = 0,
    val remoteAdded: Int = 0,
    val remoteUpdated: Int = 0,
    val remoteDeleted: Int = 0
) {
    val localChanged: Int get() = localAdded + localUpdated + localDeleted
    val remoteChanged: Int get() = remoteAdded + remoteUpdated + remoteDeleted
    /**
     * For example, if only remoteDeleted is 1, remoteChanged is 1, so any is true.
     */
    val any: Boolean get() = localChanged > 0 || remoteChanged > 0
}
