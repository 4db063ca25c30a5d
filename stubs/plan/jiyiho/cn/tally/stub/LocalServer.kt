package plan.jiyiho.cn.tally.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import plan.jiyiho.cn.tally.core.ServerBase

/**
 * Local stand-in for the app's servers, which can't be had here. One HTTP server on a free loopback
 * port; with the system property tally.serverBase set to [url], core/ServerBase sends each server URL
 * here as /<original host><original path>. What each path does:
 *  - sync.example/Tally/api/sync.php: the sync API. Keeps one envelope per code verifier with its
 *    revision; actions stat, get, put (refused with "conflict" when the expected base revision is not
 *    the stored one), delete; "empty" where nothing is stored.
 *  - tally-updates.example/Tally/app.json: the update manifest file it was started with.
 *  - tally-rules.example/Tally/api/rules.php: the rule-pack envelope file it was started with. It can't
 *    sign with the app's key, so the app refuses any pack it serves.
 *  - samples.example/Tally/api/auto-samples.php: checks the sample batch, keeps new samples by clientId
 *    and answers how many were accepted.
 *  - store.example/api/public.php?a=app: the scan record of the APK it was started with: its SHA-256,
 *    status "pending" (nothing here scans it).
 *  - any other GET whose last path segment names the APK or a mirror file: that file (APK, models).
 */
class LocalServer private constructor(
    private val http: HttpServer,
    private val pool: ExecutorService,
    private val manifest: File?,
    private val apk: File?,
    private val rules: File?,
    private val mirror: List<File>,
) {
    val url: String = http.address.let { a ->
        val host = a.address.hostAddress.let { if (a.address is Inet6Address) "[$it]" else it }
        "http://$host:${a.port}"
    }

    private class Slot(val revision: Long, val updatedAt: Long, val envelope: Map<*, *>, val sizeBytes: Long, val backupVersion: Long)

    private class Reply(val status: Int, val body: Map<String, Any?>)

    private val slots = HashMap<String, Slot>()
    // Revisions keep counting after a delete, so an old base never matches a later upload.
    private val lastRevision = HashMap<String, Long>()
    private val kept = LinkedHashMap<String, Map<*, *>>()

    /** Number of samples kept so far. */
    val sampleCount: Int get() = synchronized(kept) { kept.size }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            when (path) {
                "/sync.example/Tally/api/sync.php" -> json(ex, sync(ex))
                "/tally-updates.example/Tally/app.json" -> file(ex, manifest, "application/json")
                "/tally-rules.example/Tally/api/rules.php" -> file(ex, rules, "application/json")
                "/samples.example/Tally/api/auto-samples.php" -> json(ex, samples(ex))
                "/store.example/api/public.php" -> json(ex, scan(ex))
                else -> {
                    val name = URLDecoder.decode(path.substringAfterLast('/'), "UTF-8")
                    file(ex, (listOfNotNull(apk) + mirror).firstOrNull { it.name == name }, "application/octet-stream")
                }
            }
        } catch (e: IOException) {
            // The client went away mid-reply.
        } finally {
            ex.close()
        }
    }

    // ── sync ────────────────────────────────────────────────────────────────

    private fun fail(status: Int, code: String, error: String, vararg more: Pair<String, Any?>) =
        Reply(status, mapOf("ok" to false, "code" to code, "error" to error) + more)

    private fun sync(ex: HttpExchange): Reply {
        val method = ex.requestMethod
        if (method != "POST" && method != "GET") return fail(405, "badmethod", "请求方法不对")
        val raw = ex.requestBody.readNBytes(MAX_SYNC_BODY + 1)
        if (raw.size > MAX_SYNC_BODY) return fail(413, "too_large", "内容超过服务端单包上限")
        val body: Map<*, *> = if (raw.isEmpty()) emptyMap<String, Any?>() else
            runCatching { Json.parse(String(raw, Charsets.UTF_8)) as? Map<*, *> }.getOrNull()
                ?: return fail(400, "badbody", "请求内容不合法")
        val query = query(ex)
        val action = (body["action"] ?: query["action"]) as? String
        val verifier = (body["verifier"] ?: query["verifier"]) as? String
        if (action !in setOf("stat", "get", "put", "delete")) return fail(400, "badaction", "未知动作")
        if (verifier == null || !Regex("^[0-9a-f]{64}$").matches(verifier)) return fail(400, "badkey", "云端密钥格式不对")
        if (method == "GET" && (action == "put" || action == "delete")) return fail(405, "badmethod", "请求方法不对")
        synchronized(slots) {
            val slot = slots[verifier]
            return when (action) {
                "stat" -> if (slot == null) fail(404, "empty", "云端还没有数据") else Reply(200, mapOf(
                    "ok" to true, "revision" to slot.revision, "updatedAt" to slot.updatedAt,
                    "sizeBytes" to slot.sizeBytes, "backupVersion" to slot.backupVersion))
                "get" -> if (slot == null) fail(404, "empty", "云端还没有数据") else Reply(200, mapOf(
                    "ok" to true, "revision" to slot.revision, "updatedAt" to slot.updatedAt, "envelope" to slot.envelope))
                "delete" -> Reply(200, mapOf("ok" to true, "deleted" to (slots.remove(verifier) != null)))
                else -> put(verifier, slot, body)
            }
        }
    }

    private fun put(verifier: String, slot: Slot?, body: Map<*, *>): Reply {
        val base = (body["baseRevision"] as? Long) ?: return fail(400, "badbody", "请求内容不合法")
        val env = body["envelope"] as? Map<*, *> ?: return fail(400, "badbody", "请求内容不合法")
        val container = env["container"] as? String
        val bytes = container?.let { runCatching { Base64.getDecoder().decode(it.trim()) }.getOrNull() }
        val createdAt = env["createdAt"] as? Number
        val backupVersion = env["backupVersion"] as? Long
        if (env["v"] != 1L || env["kind"] != "snapshot" || bytes == null || bytes.isEmpty() ||
            createdAt == null || backupVersion == null || (env["appVersion"] ?: "") !is String) {
            return fail(400, "badbody", "请求内容不合法")
        }
        if (bytes.size > MAX_CONTAINER) return fail(413, "too_large", "内容超过服务端单包上限")
        val current = slot?.revision ?: 0L
        if (base != current) return fail(409, "conflict", "云端已有更新的一份", "revision" to current)
        val revision = (lastRevision[verifier] ?: 0L) + 1
        val now = System.currentTimeMillis()
        slots[verifier] = Slot(revision, now, env, bytes.size.toLong(), backupVersion)
        lastRevision[verifier] = revision
        return Reply(200, mapOf("ok" to true, "revision" to revision, "updatedAt" to now))
    }

    // ── samples ─────────────────────────────────────────────────────────────

    private fun samples(ex: HttpExchange): Reply {
        if (ex.requestMethod != "POST") return fail(405, "badmethod", "请求方法不对")
        val raw = ex.requestBody.readNBytes(MAX_SAMPLE_BODY + 1)
        if (raw.size > MAX_SAMPLE_BODY) return fail(413, "too_large", "样本太大")
        val body = runCatching { Json.parse(String(raw, Charsets.UTF_8)) as? Map<*, *> }.getOrNull()
        val list = body?.get("samples") as? List<*>
        if (body == null || body["v"] != 1L || body["appVersion"] !is String || list == null || list.isEmpty()) {
            return fail(400, "badbody", "样本内容不被接受")
        }
        if (list.size > MAX_SAMPLES) return fail(413, "too_large", "样本太大")
        if (!list.all { validSample(it) }) return fail(400, "badbody", "样本内容不被接受")
        synchronized(kept) {
            var accepted = 0
            list.forEach { s ->
                s as Map<*, *>
                if (kept.putIfAbsent(s["clientId"] as String, s) == null) accepted++
            }
            return Reply(200, mapOf("ok" to true, "accepted" to accepted))
        }
    }

    private fun validSample(s: Any?): Boolean {
        if (s !is Map<*, *>) return false
        val texts = listOf("clientId", "packageName", "appLabel", "title", "body", "reason", "typeHint", "currency", "confidence")
        val counts = listOf("postedAt", "capturedAt", "parserVersion", "rulesVersion")
        return texts.all { s[it] is String } && (s["clientId"] as String).isNotBlank() &&
            (s["body"] as String).length <= 700 && counts.all { s[it] is Long } &&
            (s["amountMinor"] == null || s["amountMinor"] is Long)
    }

    // ── store scan ──────────────────────────────────────────────────────────

    private fun scan(ex: HttpExchange): Reply {
        val q = query(ex)
        if (q["a"] != "app" || q["id"].isNullOrBlank()) return fail(400, "badbody", "unknown app")
        val file = apk?.takeIf { it.isFile } ?: return fail(404, "missing", "no app")
        val version = manifest?.takeIf { it.isFile }?.let {
            runCatching { (Json.parse(it.readText()) as? Map<*, *>)?.get("version") as? String }.getOrNull()
        } ?: ""
        return Reply(200, mapOf("ok" to true, "data" to mapOf(
            "version" to version,
            "scan" to mapOf(
                "status" to "pending", "engines" to "0/0", "reportNo" to "",
                "checkedAt" to System.currentTimeMillis(), "sha256" to sha256(file)))))
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // ── plumbing ────────────────────────────────────────────────────────────

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun json(ex: HttpExchange, r: Reply) {
        val bytes = Json.write(r.body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(r.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun file(ex: HttpExchange, f: File?, type: String) {
        if (ex.requestMethod != "GET" || f == null || !f.isFile) {
            ex.sendResponseHeaders(if (ex.requestMethod != "GET") 405 else 404, -1)
            return
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, f.length())
        ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
    }

    companion object {
        private const val MAX_CONTAINER = 8 * 1024 * 1024
        private const val MAX_SYNC_BODY = 12 * 1024 * 1024
        private const val MAX_SAMPLE_BODY = 512 * 1024
        private const val MAX_SAMPLES = 50

        /**
         * Starts on a free loopback port. [manifest] is the update manifest (app.json), [apk] the APK it
         * names and the store scans, [rules] a rule-pack envelope, [mirror] the model files.
         */
        @JvmStatic
        fun start(manifest: File? = null, apk: File? = null, rules: File? = null, mirror: List<File> = emptyList()): LocalServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "local-server").apply { isDaemon = true } }
            http.executor = pool
            val server = LocalServer(http, pool, manifest, apk, rules, mirror)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        /** `--manifest F --apk F --rules F --mirror F...`; prints the setting that points the app here. */
        @JvmStatic
        fun main(args: Array<String>) {
            val opts = args.toList().chunked(2).filter { it.size == 2 }
            fun one(k: String) = opts.lastOrNull { it[0] == k }?.let { File(it[1]) }
            val server = start(one("--manifest"), one("--apk"), one("--rules"),
                opts.filter { it[0] == "--mirror" }.map { File(it[1]) })
            println("-D${ServerBase.PROPERTY}=${server.url}")
            Thread.currentThread().join()
        }
    }
}
