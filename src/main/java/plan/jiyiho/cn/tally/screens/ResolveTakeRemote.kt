package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.data.Sync

/**
 * Suspends until Sync.resolveTakeRemote finishes; exceptions reach the caller uncaught.
 */
suspend fun resolveTakeRemote() { Sync.resolveTakeRemote() }
