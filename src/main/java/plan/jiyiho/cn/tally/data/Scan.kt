/*
 * Fetches a store's public scan metadata for this app over HTTP, hashes the installed APK, and
 * publishes both as one Compose-observable State, so a security badge shows only when the two
 * hashes agree. ensureLoaded is the entry point. It skips work while a load is running or within
 * ten minutes of the last fetch unless forced. Otherwise it computes the APK hash (cached for the
 * process), fetches and parses the scan data, and stores the result with that hash attached. A
 * failed fetch still stores a default State carrying the hash, which stays unverified because its
 * status is UNKNOWN.
 */
package plan.jiyiho.cn.tally.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// OnlyPlay 公开 API：返回本应用的上架信息与扫描元数据。
const val ONLYPLAY_APP_URL = "https://store.example/api/public.php?a=app&id=4"
// OnlyPlay 上本应用的页面。
const val ONLYPLAY_APP_PAGE = "https://store.example/app/#/a/1/tally-latest"

/**
 * OnlyPlay 的安全检测结果。
 *
 * 在原生侧主动拉取公开接口中的扫描元数据（引擎数量、报告编号、检测时间、官方 SHA-256），
 * 供应用内展示安全徽章。
 *
 * 真实性校验需同时满足：
 *  1. status 不是 UNKNOWN（接口给出了可识别的扫描状态）；
 *  2. 返回的官方 SHA-256 与本机正在运行的 APK 哈希一致（忽略大小写）。
 * 任一不满足即视为无法验证真实性，卡片直接隐藏。
 */
object Scan {

    /**
     * UNKNOWN covers both status strings that fetch does not recognise and a State built after a
     * failed fetch, and verified rejects it in either case.
     */
    enum class Status { UNKNOWN, PENDING, CLEAN, ISSUES }

    data class State(
        val status: Status = Status.UNKNOWN,
        val engines: String = "",
        val reportNo: String = "",
        val checkedAt: Long = 0,
        val sha256: String = "",
        val platformVersion: String = "",
        val ownSha256: String = "",
    ) {
        // 状态已知，且本机 APK 哈希非空并与官方 SHA-256 一致。
        val verified: Boolean
            get() = status != Status.UNKNOWN && ownSha256.isNotEmpty() && ownSha256.equals(sha256, ignoreCase = true)
        val visible: Boolean get() = verified
    }

    // 进程内缓存：REUSE_MS 内不重复拉取（force 除外）。
    private const val REUSE_MS = 10 * 60 * 1000L
    /**
     * fetch returns null instead of throwing, so this timestamp is set after failed attempts too,
     * and those failures also suppress retries for REUSE_MS.
     */
    @Volatile private var fetchedAt = 0L
    @Volatile private var loading = false
    @Volatile private var ownSha: String? = null

    private val stateHolder = mutableStateOf(State())
    private fun setState(s: State) { stateHolder.value = s }

    // Compose 读取本字段时会订阅，变更即重组。
    val state: State get() = stateHolder.value

    /** 拉取检测结果（force=true 强制重拉） */
    suspend fun ensureLoaded(context: Context, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // For example, with a fetch finished at time t, an unforced call at t+5 min returns here,
        // while one at t+11 min fetches again.
        if (!force && (loading || now - fetchedAt < REUSE_MS)) return
        loading = true
        try {
            // The hash is taken before the network call, and neither step throws, so the state
            // update below always runs.
            val own = withContext(Dispatchers.IO) { ownSha(context) }
            val result = withContext(Dispatchers.IO) { fetch() }
            fetchedAt = System.currentTimeMillis()
            // 附上本机 APK 哈希，供 verified 与官方哈希比对。
            setState(result?.copy(ownSha256 = own) ?: State(ownSha256 = own))
        } finally {
            loading = false
        }
    }

    /** 把 “entries/engines” 展示成 “X / Y” */
    fun enginesLabel(raw: String): String {
        val parts = raw.split('/')
        // For example, "3/70" becomes "3 / 70", while "3/70/x" splits into three parts and is
        // returned unchanged.
        return if (parts.size == 2) "${parts[0].trim()} / ${parts[1].trim()}" else raw
    }

    // 拉取并解析 OnlyPlay 公开 API 的 data.scan；任何错误返回 null（离线不报错）。
    private fun fetch(): State? = try {
        val c = (URL(plan.jiyiho.cn.tally.core.ServerBase.url(ONLYPLAY_APP_URL)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (c.responseCode != 200) null else {
                val body = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                // This return leaves fetch with null, and the finally block still disconnects.
                val data = JSONObject(body).optJSONObject("data") ?: return null
                data.optJSONObject("scan")?.let { s ->
                    val platformVersion = data.optString("version")
                    val hash = s.optString("sha256")
                    State(
                        status = when (s.optString("status")) {
                            "pending" -> Status.PENDING
                            "suspicious" -> Status.ISSUES
                            "clean" -> Status.CLEAN
                            else -> Status.UNKNOWN
                        },
                        engines = s.optString("engines"),
                        reportNo = s.optString("reportNo"),
                        checkedAt = s.optLong("checkedAt"),
                        sha256 = hash,
                        platformVersion = platformVersion,
                    )
                }
            }
        } finally { c.disconnect() }
    } catch (e: Exception) {
        null
    }

    // 以流式读取本应用的 APK 文件（applicationInfo.sourceDir）算 SHA-256，失败则为空串；
    // 结果在进程内缓存。
    private fun ownSha(context: Context): String {
        ownSha?.let { return it }
        val hex = runCatching {
            val file = File(context.applicationInfo.sourceDir)
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(65536)
                var n: Int
                // read returns -1 at end of stream, which ends the loop, and each chunk up to 64
                // KiB goes into the digest.
                while (input.read(buf).also { n = it } > 0) md.update(buf, 0, n)
            }
            // Produces 64 lowercase hex characters, and verified compares them ignoring case.
            md.digest().joinToString("") { "%02x".format(it) }
        }.getOrDefault("")
        // An empty result from a failed read is cached too, so later calls in this process do not
        // retry it and verified stays false.
        ownSha = hex
        return hex
    }
}
