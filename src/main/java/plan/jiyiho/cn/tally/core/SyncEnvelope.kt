/*
 * Carries a sync container string with its creation time, backup version and app version.
 */
package plan.jiyiho.cn.tally.core

data class SyncEnvelope(
    val container: String,
    val createdAt: Long,
    val backupVersion: Int,
    val appVersion: String,
)
