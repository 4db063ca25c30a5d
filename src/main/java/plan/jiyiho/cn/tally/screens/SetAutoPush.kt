package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.data.Sync

/**
 * Passes the flag straight to Sync.setAutoPush, suspending until it completes.
 */
suspend fun setAutoPush(on: Boolean) { Sync.setAutoPush(on) }
