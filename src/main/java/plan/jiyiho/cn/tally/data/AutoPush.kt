package plan.jiyiho.cn.tally.data

import kotlinx.coroutines.delay

/**
 * Waits four seconds, then pushes when the stored sync state is dirty and auto-push
 * is enabled.
 */
suspend fun runAutoPush() {
    delay(4_000)
    val cfg = Store.syncState ?: return
    // Pushes only when changes are pending and auto-push is on.
    if (cfg.dirtySince != null && cfg.autoPush) Sync.push(cfg)
}
