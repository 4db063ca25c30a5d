package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Crypto
import plan.jiyiho.cn.tally.core.SyncEnvelope

/** 用同步码打开云端容器取明文。 */
suspend fun openCloudPlain(envelope: SyncEnvelope, state: SyncState): String =
    Crypto.openCloudBase64(envelope.container, state.code)
