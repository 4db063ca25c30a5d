package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.data.Sync

/**
 * Suspends until Sync.uploadNow finishes; exceptions reach the caller uncaught.
 */
suspend fun uploadSync() { Sync.uploadNow() }
