package plan.jiyiho.cn.tally.data

/** 启动时刷新一次。 */
suspend fun autoRefreshOnLaunch() = Sync.refresh()
