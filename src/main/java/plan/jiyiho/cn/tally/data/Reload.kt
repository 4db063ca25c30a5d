package plan.jiyiho.cn.tally.data

/** 读取本地数据库，组成 Store 快照。 */
internal suspend fun reloadStore(handle: Db): Store.Eight =
    Store.Eight(
        handle.readAccounts(),
        handle.readTransactions(),
        handle.readCategories(),
        handle.readTags(),
        handle.readSavingsGoals(),
        handle.readSavingsEntries(),
        handle.readSettings(),
        handle.readSyncState(),
    )
