package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.data.Sync

/**
 * Suspends until Sync.resolveKeepLocal finishes; exceptions reach the caller uncaught.
 */
suspend fun resolveKeepLocal() { Sync.resolveKeepLocal() }
