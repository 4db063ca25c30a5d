/*
 * Flags a running download as stalled once timeoutMs has passed since its last progress; a
 * lastProgressAt of 0 never counts.
 */
package plan.jiyiho.cn.tally.data

/**
 * 下载卡死判定。
 * 下载协程存活但已超过 [timeoutMs] 没收到一块新字节 → 判定卡死。
 */
const val DOWNLOAD_STALL_MS = 45_000L

fun downloadStalled(
    running: Boolean,
    now: Long,
    lastProgressAt: Long,
    timeoutMs: Long = DOWNLOAD_STALL_MS,
): Boolean = running && lastProgressAt > 0L && now - lastProgressAt >= timeoutMs
