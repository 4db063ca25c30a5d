/*
 * Turns backup file bytes into a snapshot, returning either an error message or a snapshot, never
 * both.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Crypto
import plan.jiyiho.cn.tally.core.Snapshot
import plan.jiyiho.cn.tally.core.parseBackup

/** 取出明文（加密文件用口令解开，否则按 UTF-8 直读），再解析出快照；失败时返回原因。 */
suspend fun restoreOutcome(
    container: Boolean,
    bytes: ByteArray,
    passphrase: String,
): Pair<String?, Snapshot?> {
    val plain: String = if (container) {
        runCatching { Crypto.openFile(bytes, passphrase) }
            .getOrElse { e ->
                val msg = if (e is Crypto.CryptoPasswordException) "口令不对，或这份文件不是这个口令加密的"
                          else "这不是有效的点账备份文件"
                // A wrong passphrase gets its own message, and any other failure to open is
                // reported as an invalid file.
                return msg to null
            }
    } else {
        bytes.decodeToString()
    }
    // A parse error's own message is shown when it has one.
    val backup = runCatching { parseBackup(plain) }.onFailure { e ->
        return (e.message ?: "这份备份读不过来") to null
    }.getOrNull() ?: return "这份备份读不过来" to null
    return null to backup.snapshot
}
