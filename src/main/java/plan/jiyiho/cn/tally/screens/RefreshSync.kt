package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.data.Sync

/**
 * Suspends until Sync.refresh finishes; exceptions reach the caller uncaught.
 */
suspend fun refreshSync() { Sync.refresh() }
