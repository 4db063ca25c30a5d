/*
 * Plain value holding a remote copy's revision, update time, size and backup version.
 */
package plan.jiyiho.cn.tally.core

public data class RemoteInfo(val revision: Long, val updatedAt: Long, val sizeBytes: Long, val backupVersion: Int)
