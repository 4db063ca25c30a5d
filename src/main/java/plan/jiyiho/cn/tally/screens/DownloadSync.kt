package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.data.Sync

/**
 * Suspends until Sync.downloadNow finishes; exceptions reach the caller uncaught.
 */
suspend fun downloadSync() { Sync.downloadNow() }
