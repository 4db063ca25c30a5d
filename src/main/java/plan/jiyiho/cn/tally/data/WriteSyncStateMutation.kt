/*
 * Persists the sync state, or clears it when next is null. After the Db write it mirrors next into
 * Store.syncState.
 */
package plan.jiyiho.cn.tally.data

/** 写入或清除持久化的同步状态，并更新 Store.syncState。 */
internal class WriteSyncStateMutation(private val next: SyncState?) {
    suspend operator fun invoke(db: Db): Mutation? {
        val state = next
        if (state == null) {
            db.clearSyncState()
        } else {
            db.writeSyncState(state)
        }
        Store.syncState = next
        return null
    }
}
