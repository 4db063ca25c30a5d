package plan.jiyiho.cn.tally.data

/** 同步状态，存于 sync 表 state 键的 JSON。 */
data class SyncState(
    val code: String,
    val endpoint: String,
    val lastRevision: Long,
    val dirtySince: Long?,
    val lastSyncAt: Long?,
    val autoPush: Boolean,
)
