/*
 * Keeps the notification parser's rule pack current by fetching a signed JSON envelope, verifying
 * it against the bundled RSA key and installing it only when its version is higher than the one in
 * use. init must run first: it re-verifies the cached envelope from SharedPreferences without
 * network, falls back to RulePack.BUILT_IN, and publishes a Compose-observable State.
 * refreshIfStale and refresh then fetch on the IO dispatcher, pass the body through
 * verifyEnvelope, and on a newer pack cache the envelope, install it and update State. Check time
 * and last error are persisted so throttling and the error message survive restarts, and a mutex
 * keeps refreshes from overlapping.
 */
package plan.jiyiho.cn.tally.notify

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 从规则服务拉取「签名的规则包」，实现识别规则的自动优化。
 *
 * 校验规则：
 *  1. 验签只用捆绑的公钥，缓存里的信封同样用捆绑公钥重新验签；
 *  2. payload 与 version 双重校验，防把 A 版本签名套到 B 版本数据上；
 *  3. 版本单调递增，拒绝回滚；
 *  4. 大小上限，拉取与解析前强制。
 * 任一步失败 → 继续用现有规则。
 */
object RemoteRules {

    const val ENDPOINT = "https://tally-rules.example/Tally/api/rules.php"

    /** 规则包公钥。 */
    private const val PUBLIC_KEY = """-----BEGIN PUBLIC KEY-----
MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtoKw9MM4hu2LwF5HsNLa
zgejInhdDFHSf5lqQAaasWPjOKy11ZI9h3dCGQouqWOkWIkRN2DbuNWAKFMYXpoB
O6B4igXQ0dE1dAvkYuRB64ibEsDj0R0soJ8rKge9nvK6lcjZUlcu4vSwwEE21weX
jzUEUwBnf6k4oiASShWz7PGACxVDDbN9OX6W9buY/PG/hrY1kZ6Xky9YvEE8GBhf
Dh4adBuCf8mfEFIskHR9yfV2HQ6vo9duaLdUFsls/HDKw13geLjPsA9Y9i8MesM8
TcKiUVn73CwuWW12NL7bzf7WLCN0/K5NOCvCrhgstSJ/voijuCxF7n5WR7q+OxUW
nwIDAQAB
-----END PUBLIC KEY-----"""

    /**
     * Caps on the raw HTTP body and on the decoded payload: 96 * 1024 = 98,304 and 64 * 1024 =
     * 65,536 bytes; the body cap is enforced while reading, the payload and signature caps after
     * Base64 decoding and before the signature check.
     */
    private const val MAX_BODY = 96 * 1024
    private const val MAX_PAYLOAD = 64 * 1024
    private const val MAX_SIGNATURE = 1024

    /** 上次检查成功之后多久算该再查一次。 */
    private const val STALE_MS = 12 * 60 * 60_000L
    /** 失败后的重试节流。 */
    private const val RETRY_MS = 30 * 60_000L

    /**
     * The keys hold the last envelope that verified as New, the time of the last fetch attempt
     * whatever its outcome, and the last failure message.
     */
    private const val PREFS = "tally_rules"
    private const val KEY_ENVELOPE = "envelope"
    private const val KEY_CHECKED = "checked_at"
    private const val KEY_ERROR = "last_error"

    enum class Phase { IDLE, CHECKING, OK, FAILED }

    /**
     * autoEntry and upload are copied from the installed pack, so the remote rules can switch
     * either feature off.
     */
    data class State(
        val phase: Phase = Phase.IDLE,
        val version: Int = 0,          // 0 = 内置默认规则
        val error: String = "",
        val checkedAt: Long = 0,
        val autoEntry: Boolean = true, // 远程可一键关掉自动入账
        val upload: Boolean = true,    // 远程可一键关掉样本上报
    )

    /**
     * Compose state, so replacing the whole value notifies observers; it is assigned only inside
     * init and refresh.
     */
    var state by mutableStateOf(State())
        private set

    val version: Int get() = state.version
    val autoEntryEnabled: Boolean get() = state.autoEntry
    val uploadEnabled: Boolean get() = state.upload

    private var prefs: SharedPreferences? = null
    private val mutex = Mutex()

    /**
     * 启动时调用：先用缓存 / 内置规则就位（无网络，同步完成）。
     */
    @Synchronized
    fun init(context: Context) {
        // A non-null prefs means init already ran, so later calls return at once and refresh can
        // call it every time.
        if (prefs != null) return
        val p = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p

        // 起步：缓存里验签通过的包；验不过则清掉缓存，改用内置规则
        var pack = RulePack.BUILT_IN
        var v = 0
        val cached = p.getString(KEY_ENVELOPE, null)
        if (!cached.isNullOrBlank()) {
            // currentVersion 0 lets any verified cached pack (version is at least 1) come back as
            // New; a cached envelope that fails verification is removed.
            val r = verifyEnvelope(cached, currentVersion = 0)
            if (r is Verified.New) { pack = r.pack; v = r.version }
            else p.edit().remove(KEY_ENVELOPE).apply()
        }
        // 解析器建不起来时沿用现状，规则开关照常生效，不拖垮启动。
        runCatching { NotificationParser.install(pack) }
        // OK only when a cached remote pack was adopted; version 0 with IDLE means the built-in
        // rules are in force.
        state = State(
            phase = if (v > 0) Phase.OK else Phase.IDLE,
            version = v,
            error = p.getString(KEY_ERROR, "") ?: "",
            checkedAt = p.getLong(KEY_CHECKED, 0),
            autoEntry = pack.autoEntry,
            upload = pack.upload,
        )
    }

    /** 按节流窗口决定要不要刷新；手动检查传 force=true。 */
    suspend fun refreshIfStale(context: Context, force: Boolean = false) {
        init(context)
        val now = System.currentTimeMillis()
        val checked = state.checkedAt
        // Example: a clean check 1 h ago returns early since 1 h is under 12 h; after a failure
        // the window is 30 min. checkedAt 0 means never checked and always fetches.
        val window = if (state.error.isBlank()) STALE_MS else RETRY_MS
        if (!force && checked > 0 && now - checked < window) return
        refresh(context)
    }

    suspend fun refresh(context: Context) {
        init(context)
        // The mutex serialises whole refreshes, so two callers cannot both start from the same
        // before state and race on prefs or installation.
        mutex.withLock {
            val p = prefs ?: return
            val before = state
            // before is kept so a failed check can restore the previous version and switches
            // unchanged.
            state = before.copy(phase = Phase.CHECKING, error = "")
            val envelope = withContext(Dispatchers.IO) { fetch() }
            val now = System.currentTimeMillis()
            // Stored before the outcome is known, so failed fetches are throttled by RETRY_MS as
            // well.
            p.edit().putLong(KEY_CHECKED, now).apply()

            // null stands for any failure caught in fetch: connection errors, a non-200 status or
            // a body over MAX_BODY.
            if (envelope == null) {
                val err = "连不上规则服务"
                state = before.copy(phase = Phase.FAILED, error = err, checkedAt = now)
                p.edit().putString(KEY_ERROR, err).apply()
                return
            }
            // Only a strictly higher signed version than the one in state is installed; an equal
            // or lower one counts as up to date.
            when (val r = verifyEnvelope(envelope, currentVersion = before.version)) {
                is Verified.New -> {
                    runCatching { NotificationParser.install(r.pack) }
                    // The whole envelope, not just the payload, is cached so init can re-verify
                    // the signature on next start.
                    p.edit().putString(KEY_ENVELOPE, r.envelope).remove(KEY_ERROR).apply()
                    state = State(
                        phase = Phase.OK, version = r.version, error = "",
                        checkedAt = now, autoEntry = r.pack.autoEntry, upload = r.pack.upload,
                    )
                    // 按新规则重新确保自动入账保活，失败不影响规则生效
                    runCatching { AutoEntry.ensureKeepAlive(context) }
                }
                is Verified.Current -> {
                    p.edit().remove(KEY_ERROR).apply()
                    state = before.copy(phase = Phase.OK, error = "", checkedAt = now)
                }
                is Verified.Broken -> {
                    // Broken keeps the previous pack, version and switches; only phase, message
                    // and check time change.
                    p.edit().putString(KEY_ERROR, r.message).apply()
                    state = before.copy(
                        phase = Phase.FAILED, error = r.message, checkedAt = now,
                    )
                }
            }
        }
    }

    // ---- 验签 ----

    sealed class Verified {
        data class New(val version: Int, val pack: RulePack, val envelope: String) : Verified()
        data class Current(val version: Int) : Verified()
        data class Broken(val message: String) : Verified()
    }

    /**
     * Checks run in a fixed order: envelope flags and fields, Base64 decoding, size limits, RSA
     * signature over the raw payload bytes, then the version inside the signed payload. That last
     * check ties the unsigned envelope version to signed data, so a signature for version 3 cannot
     * be reused with version 7 in the envelope. Any exception becomes Broken with its message.
     */
    internal fun verifyEnvelope(body: String, currentVersion: Int): Verified {
        return try {
            val env = JSONObject(body)
            if (!env.optBoolean("ok", false)) return Verified.Broken("规则服务暂不可用")
            if (env.optInt("v", 0) != 1) return Verified.Broken("规则包版本不受支持")
            val version = env.optInt("version", 0)
            if (version <= 0) return Verified.Broken("规则包缺少版本号")
            val payloadB64 = env.optString("payload")
            val sigB64 = env.optString("sig")
            if (payloadB64.isBlank() || sigB64.isBlank()) return Verified.Broken("规则包内容不完整")

            val payload = decodeBase64(payloadB64) ?: return Verified.Broken("规则内容编码不对")
            val sig = decodeBase64(sigB64) ?: return Verified.Broken("规则签名编码不对")
            if (payload.size > MAX_PAYLOAD) return Verified.Broken("规则包超过大小上限")
            if (sig.size > MAX_SIGNATURE) return Verified.Broken("规则签名长度不对")
            if (!verifySignature(payload, sig)) return Verified.Broken("规则签名校验失败")

            // payload 内部 version 必须与信封一致
            val payloadJson = String(payload, Charsets.UTF_8)
            if (JSONObject(payloadJson).optInt("version", 0) != version) {
                return Verified.Broken("规则版本号对不上")
            }

            // Reached only after the signature verifies, so Current is never reported for
            // unverified data.
            if (version <= currentVersion) return Verified.Current(version) // 单调递增，拒绝回滚
            val pack = RulePack.fromJson(payloadJson)
                ?: return Verified.Broken("规则内容格式不对")
            // body is carried along so refresh caches exactly the text that was verified.
            Verified.New(version, pack, body)
        } catch (e: Exception) {
            Verified.Broken(e.message?.takeIf { it.isNotBlank() } ?: "规则包解析失败")
        }
    }

    private fun verifySignature(payload: ByteArray, sig: ByteArray): Boolean {
        return try {
            // Strips the PEM armour and all whitespace, leaving the Base64 of an X.509
            // SubjectPublicKeyInfo that is decoded into an RSA key on every call.
            val keyText = PUBLIC_KEY
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\\s".toRegex(), "")
            val keyBytes = decodeBase64(keyText) ?: return false
            val pub = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
            val verifier = Signature.getInstance("SHA256withRSA")
            verifier.initVerify(pub)
            verifier.update(payload)
            verifier.verify(sig)
        } catch (e: Throwable) {
            // A malformed key or signature, or any other error, counts as not verified.
            false
        }
    }

    private fun decodeBase64(text: String): ByteArray? {
        return try {
            // The basic decoder rejects characters outside the Base64 alphabet, including line
            // breaks, with IllegalArgumentException, which yields null.
            Base64.getDecoder().decode(text)
        } catch (e: NoClassDefFoundError) {
            // 没有 java.util.Base64 时走 android.util 兜底
            runCatching { android.util.Base64.decode(text, android.util.Base64.DEFAULT) }.getOrNull()
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    // ---- 网络：限制大小；内容真假由签名保证 ----

    private fun fetch(): String? {
        val conn = try {
            (URL(plan.jiyiho.cn.tally.core.ServerBase.url(ENDPOINT)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
            }
        } catch (e: Exception) {
            return null
        }
        return try {
            // The finally block still disconnects after this early return.
            if (conn.responseCode != 200) return null
            conn.inputStream.use { readCapped(it, MAX_BODY) }
        } catch (e: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun readCapped(input: InputStream, cap: Int): String? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // Checked before writing, so the buffer never exceeds cap: with 98,000 bytes held and
            // a full 8,192-byte read, 106,192 > 98,304 and the whole body is rejected rather than
            // truncated.
            if (out.size() + n > cap) return null
            out.write(buf, 0, n)
        }
        // Decoding only once the body is complete keeps a multi-byte UTF-8 character intact when
        // it is split across reads.
        return out.toString("UTF-8")
    }
}
