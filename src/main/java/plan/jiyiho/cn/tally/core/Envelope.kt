/*
 * Checks a cloud sync payload and turns it into a typed SyncEnvelope, or into an Invalid result
 * carrying a user-facing message. It also decides the next sync action. validateEnvelope checks
 * fields in order: version, kind, container size, createdAt, then backupVersion. It stops at the
 * first failure. The container size comes from base64ByteLength by arithmetic, without decoding.
 * planSync is separate: from the stored baseline revision, a local-change flag and optional remote
 * info it picks Push, Pull, Conflict or Noop. The object holds no state.
 */
package plan.jiyiho.cn.tally.core

import kotlin.math.floor
import kotlin.math.roundToInt

object Envelope {
    // 容器解码后体积上限（8MB）。
    const val MAX_CONTAINER_BYTES = 8L * 1024 * 1024

    /**
     * 信封校验。
     * 通过返回已类型化的 [SyncEnvelope]；不合法返回 Invalid(UI 文案)，绝不把怪数据交给导入。
     */
    fun validateEnvelope(raw: Any?): ValidateResult {
        if (raw !is Map<*, *>) return ValidateResult.Invalid("云端返回的内容不是对象")
        // Any finite Number equal to 1.0 passes (Int 1, Long 1, Double 1.0); the string "1" does
        // not.
        if (!equalsNumber(raw["v"], 1.0)) return ValidateResult.Invalid("不支持的同步格式版本")
        if (raw["kind"] != "snapshot") return ValidateResult.Invalid("未知的同步数据类型")

        // Non-strings and malformed text give -1, which the next check rejects.
        val size = base64ByteLength(raw["container"])
        if (size <= 0) return ValidateResult.Invalid("云端返回的内容为空或不是 base64")
        if (size > MAX_CONTAINER_BYTES) {
            return ValidateResult.Invalid("云端数据 ${(size.toDouble() / 1024 / 1024).roundToInt()}MB 超出 8MB 上限")
        }
        val createdAt = (raw["createdAt"] as? Number)?.toDouble()
        if (createdAt == null || !createdAt.isFinite()) return ValidateResult.Invalid("云端返回的时间戳不合法")
        val backupVersion = (raw["backupVersion"] as? Number)?.toDouble()
        // Must be a whole number: 3.0 passes, 3.5 fails.
        if (backupVersion == null || !backupVersion.isFinite() || backupVersion != floor(backupVersion)) {
            return ValidateResult.Invalid("云端返回的备份格式版本不合法")
        }

        return ValidateResult.Ok(
            SyncEnvelope(
                container = (raw["container"] as String).trim(),
                createdAt = createdAt.toLong(),
                backupVersion = backupVersion.toInt(),
                appVersion = raw["appVersion"] as? String ?: "",
            )
        )
    }

    // 只有有限的数值且等于 expected 才算相等。
    private fun equalsNumber(value: Any?, expected: Double): Boolean {
        val n = value as? Number ?: return false
        val d = n.toDouble()
        return d.isFinite() && d == expected
    }

    /**
     * 按 base64 文本数学反算解码后字节数，无需真正展开巨大容器。
     * 非法 base64 返回 -1（「云端返回的内容为空或不是 base64」）。
     */
    fun base64ByteLength(text: Any?): Long {
        if (text !is String || text.isEmpty()) return -1
        val s = text.trim()
        // Only the standard alphabet is accepted, with no inner whitespace or URL-safe characters.
        if (!Regex("^[A-Za-z0-9+/]+={0,2}$").matches(s) || s.length % 4 != 0) return -1
        val padding = when {
            s.endsWith("==") -> 2
            s.endsWith("=") -> 1
            else -> 0
        }
        // Every 4 characters carry 3 bytes: "QUJD" gives 3, and "QUI=" gives 4/4*3-1 = 2.
        return (s.length / 4).toLong() * 3 - padding
    }

    /**
     * 同步决策（纯函数）。
     * 不持有任何状态，只由 (lastRevision, localChanged, remote) 推出下一动作。
     */
    fun planSync(lastRevision: Long, localChanged: Boolean, remote: RemoteInfo?): SyncPlan {
        if (remote == null) {
            // With no remote record, the push uses base revision 0.
            return if (localChanged) SyncPlan.Push(0)
            else SyncPlan.Noop("云端还没有数据，本地也没有新改动")
        }
        if (lastRevision == 0L) {
            // When there is no baseline and the remote revision is 0 or less, local changes are
            // pushed with base revision 0; without local changes the result is Noop.
            if (!localChanged && remote.revision > 0) return SyncPlan.Pull
            // 首次同步但本地已有改动且云端有数据：不猜，让人选。
            if (remote.revision > 0) return SyncPlan.Conflict(0, remote.revision)
            return if (localChanged) SyncPlan.Push(0)
            else SyncPlan.Noop("云端账本是空的")
        }

        // 云端修订号须严格大于基线才算云端有更新。
        val remoteAhead = remote.revision > lastRevision
        // Both sides changed, so the Conflict carries the baseline and the remote revision for the
        // caller to resolve.
        if (localChanged && remoteAhead) return SyncPlan.Conflict(lastRevision, remote.revision)
        if (localChanged) return SyncPlan.Push(lastRevision)
        if (remoteAhead) return SyncPlan.Pull
        return SyncPlan.Noop("本地与云端一致")
    }

    sealed class ValidateResult {
        data class Ok(val envelope: SyncEnvelope) : ValidateResult()
        data class Invalid(val error: String) : ValidateResult()
    }
}
