package plan.jiyiho.cn.tally.data

/** 立即推送。 */
suspend fun flushNow(state: SyncState) = Sync.push(state)
