/*
 * Serializes the snapshot with the current time and app version, then seals it under the sync code
 * using fresh random bytes on each call.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Crypto
import plan.jiyiho.cn.tally.core.Snapshot
import plan.jiyiho.cn.tally.core.serializeBackup

/** 序列化快照，并用同步码和新生成的随机字节封成云端容器。 */
suspend fun sealContainer(snapshot: Snapshot, from: SyncState): String {
    val plain = serializeBackup(snapshot, Sync.isoNow(), Sync.appVersion())
    return Crypto.sealCloud(plain, from.code, Crypto.randomBytes(16), Crypto.randomBytes(12))
}
