package plan.jiyiho.cn.tally.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import plan.jiyiho.cn.tally.core.Envelope
import plan.jiyiho.cn.tally.core.RemoteInfo
import plan.jiyiho.cn.tally.core.SyncCode
import plan.jiyiho.cn.tally.core.SyncEnvelope

/**
 * 同步接口的 HTTP 客户端。每次请求都是 POST 一个 JSON：
 * {action: "stat"|"get"|"put"|"delete", verifier: SyncCode.verifier(code), …}；服务端只见到校验值，见不到同步码。
 * 应答 {ok: true, …} 或 {ok: false, code, error}；code 为 "empty"（云端没有数据）或 "conflict"（带 revision，云端已有更新的一份）等。
 */
object SyncClient {

    sealed class Out {
        /** info 为 null 表示云端还没有数据。 */
        data class Stat(val info: RemoteInfo?) : Out()
        data class Got(val envelope: SyncEnvelope, val revision: Long) : Out()
        data class Put(val revision: Long) : Out()
        object Deleted : Out()
        data class Failed(val message: String, val code: String, val conflictRevision: Long? = null) : Out()
    }

    /** 云端现有版本的元数据；stat: {ok, revision, updatedAt, sizeBytes, backupVersion}。 */
    suspend fun stat(code: String): Out = call(code, "stat") { o ->
        Out.Stat(RemoteInfo(o.getLong("revision"), o.getLong("updatedAt"), o.getLong("sizeBytes"), o.getInt("backupVersion")))
    }.let { if (it is Out.Failed && it.code == "empty") Out.Stat(null) else it }

    /** 取回云端那份；get: {ok, revision, envelope: {v:1, kind:"snapshot", container, createdAt, backupVersion, appVersion}}。 */
    suspend fun get(code: String): Out = call(code, "get") { o ->
        val raw = o.getJSONObject("envelope").let { e -> e.keys().asSequence().associateWith { e.get(it) } }
        when (val v = Envelope.validateEnvelope(raw)) {
            is Envelope.ValidateResult.Ok -> Out.Got(v.envelope, o.getLong("revision"))
            is Envelope.ValidateResult.Invalid -> Out.Failed(v.error, "badenvelope")
        }
    }

    /** 在 baseRevision 之上写入新的一份；云端已超过它时答 conflict。put: {ok, revision}。 */
    suspend fun put(code: String, envelope: SyncEnvelope, baseRevision: Long): Out = call(code, "put", {
        put("baseRevision", baseRevision)
        put("envelope", JSONObject().apply {
            put("v", 1); put("kind", "snapshot")
            put("container", envelope.container); put("createdAt", envelope.createdAt)
            put("backupVersion", envelope.backupVersion); put("appVersion", envelope.appVersion)
        })
    }) { o -> Out.Put(o.getLong("revision")) }

    suspend fun delete(code: String): Out = call(code, "delete") { Out.Deleted }

    private suspend fun call(
        code: String,
        action: String,
        body: JSONObject.() -> Unit = {},
        ok: (JSONObject) -> Out,
    ): Out = withContext(Dispatchers.IO) {
        try {
            val endpoint = Store.syncState?.endpoint ?: "https://sync.example/Tally/api/sync.php"
            val conn = (URL(plan.jiyiho.cn.tally.core.ServerBase.url(endpoint)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000
                requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            try {
                val req = JSONObject().put("action", action).put("verifier", SyncCode.verifier(code)).apply(body)
                conn.outputStream.use { it.write(req.toString().toByteArray(Charsets.UTF_8)) }
                val status = conn.responseCode
                val text = (if (status < 400) conn.inputStream else conn.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                val o = runCatching { JSONObject(text) }.getOrNull()
                    ?: return@withContext Out.Failed("服务器没有返回 JSON（HTTP $status）", "badjson")
                if (o.optBoolean("ok")) ok(o)
                else Out.Failed(
                    o.optString("error").ifEmpty { "同步失败" },
                    o.optString("code").ifEmpty { "failed" },
                    if (o.has("revision")) o.optLong("revision") else null,
                )
            } finally { conn.disconnect() }
        } catch (e: Exception) {
            Out.Failed(e.message ?: "连不上服务器", "network")
        }
    }
}
