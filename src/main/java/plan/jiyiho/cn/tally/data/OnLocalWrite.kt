package plan.jiyiho.cn.tally.data

/** 本机写入后记下最后写入时间。 */
suspend fun onLocalWrite(state: SyncState, now: Long) {
    // 优先以已存的同步状态为准，没有时用传入的状态。
    Store.writeSyncState((Store.syncState ?: state).copy(dirtySince = now))
}
