/*
 * Starts sync afresh by clearing the old baseline first, then storing a new state with a generated
 * code, revision zero, no last sync time and auto-push on.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.SyncCode

/** 开启同步：清掉旧基线，生成新同步码并写入同步状态。 */
suspend fun createSpace(now: Long) {
    // 本机已有自己的数据时，把 lastWrite 记为当前时间。
    Sync.clearBase()
    val state = SyncState(
        code = SyncCode.generate(),
        endpoint = "https://sync.example/Tally/api/sync.php",
        lastRevision = 0, dirtySince = if (Sync.hasOwnData()) now else null,
        lastSyncAt = null, autoPush = true,
    )
    Store.writeSyncState(state)
}
