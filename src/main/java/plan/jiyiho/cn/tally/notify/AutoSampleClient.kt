package plan.jiyiho.cn.tally.notify

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Uploads one batch of auto-notification samples to the sample collection
 * endpoint. Every sample is scrubbed of obvious PII before it leaves the device.
 */
object AutoSampleClient {

    const val ENDPOINT = "https://samples.example/Tally/api/auto-samples.php"

    sealed class Out {
        data class Ok(val accepted: Int) : Out()
        data class Failed(val message: String, val code: String = "") : Out()
    }

    /**
     * scrub applies these in a fixed order. EMAIL runs before PHONE and the digit rules so an
     * address with digits becomes one placeholder. LABELED_ID and CARD_TAIL keep their label, so
     * they must run before CARD, LONG_DIGIT and LONG_ALNUM, which would otherwise swallow the bare
     * number.
     */
    private val EMAIL = Regex("""[\w.%+-]+@[\w.-]+\.[A-Za-z]{2,}""")
    /**
     * The lookarounds skip 11-digit runs inside longer numbers; those fall through to LONG_DIGIT
     * instead.
     */
    private val PHONE = Regex("""(?<!\d)1[3-9]\d{9}(?!\d)""")
    private val LABELED_ID = Regex("""((?:订单号|流水号|交易号|单号|编号|凭证号|参考号|商户单号|支付宝交易号)[：: ]?)\s*[A-Za-z0-9_-]{4,}""")
    private val CARD_TAIL = Regex("""(尾号(?:为)?)\s*([0-9*]{4})(?!\d)""")
    /**
     * This allows one space or dash between 12 to 19 digits, so "6222 0000 1111 2222" becomes a
     * single [卡号].
     */
    private val CARD = Regex("""(?<!\d)(?:\d[ -]?){12,19}(?!\d)""")
    // Long bare digit/alnum runs.
    private val LONG_DIGIT = Regex("""(?<!\d)\d{8,}(?!\d)""")
    private val LONG_ALNUM = Regex("""(?<![A-Za-z0-9])[A-Za-z0-9]{16,}(?![A-Za-z0-9])""")

    /**
     * Fields are scrubbed before truncation, so a value cut at the limit cannot leave a partial,
     * unmatched email or number. Placeholders count toward each length cap.
     */
    fun samplesOf(traces: List<AutoTrace>): List<AutoSample> = traces.map { trace ->
        AutoSample(
            clientId = trace.clientId,
            packageName = trace.packageName.take(120),
            appLabel = scrub(trace.appLabel).take(60),
            title = scrub(trace.title).take(140),
            body = scrub(trace.body).take(700),
            postedAt = trace.postedAt,
            capturedAt = trace.capturedAt,
            reason = trace.reason.take(32),
            typeHint = (trace.typeHint ?: "").take(16),
            amountMinor = trace.amountMinor,
            currency = trace.currency.take(8),
            confidence = trace.confidence.take(12),
            parserVersion = 5,
            rulesVersion = RemoteRules.version
        )
    }

    /**
     * Strips obvious PII but keeps transaction context. This is best-effort.
     */
    fun scrub(input: String): String = input
        .replace(EMAIL, "[邮箱]")
        .replace(PHONE, "[手机号]")
        .replace(LABELED_ID) { "${it.groupValues[1]}[编号]" }
        .replace(CARD_TAIL) { "${it.groupValues[1]}[卡号]" }
        .replace(CARD, "[卡号]")
        .replace(LONG_DIGIT, "[数字]")
        .replace(LONG_ALNUM, "[编号]")
        .replace(Regex("""[ \t]{2,}"""), " ")
        .replace(Regex("""\n{3,}"""), "\n\n")
        .trim()

    suspend fun upload(samples: List<AutoSample>, appVersion: String): Out =
        withContext(Dispatchers.IO) {
            // Empty and paused batches return before any connection is opened.
            if (samples.isEmpty()) return@withContext Out.Failed("没有可上传的样本", "empty")
            if (!RemoteRules.uploadEnabled) {
                return@withContext Out.Failed("样本收集已暂停", "paused")
            }
            var conn: HttpURLConnection? = null
            try {
                val arr = JSONArray()
                samples.forEach { s ->
                    arr.put(JSONObject().apply {
                        put("clientId", s.clientId)
                        put("packageName", s.packageName)
                        put("appLabel", s.appLabel)
                        put("title", s.title)
                        put("body", s.body)
                        put("postedAt", s.postedAt)
                        put("capturedAt", s.capturedAt)
                        put("reason", s.reason)
                        put("typeHint", s.typeHint)
                        // A null amount is sent as an explicit JSON null so the key is always
                        // present.
                        put("amountMinor", s.amountMinor ?: JSONObject.NULL)
                        put("currency", s.currency)
                        put("confidence", s.confidence)
                        put("parserVersion", s.parserVersion)
                        put("rulesVersion", s.rulesVersion)
                    })
                }
                val payload = JSONObject()
                    .put("v", 1)
                    .put("appVersion", appVersion.take(32))
                    .put("parserVersion", 5)
                    .put("samples", arr)
                    .toString()

                conn = (URL(plan.jiyiho.cn.tally.core.ServerBase.url(ENDPOINT)).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    instanceFollowRedirects = true
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                }
                conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

                val code = conn.responseCode
                // errorStream may be null. Then body is null, parsing "" throws, and the result is
                // badjson.
                val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.use { String(it.readBytes(), Charsets.UTF_8) }
                val j = runCatching { JSONObject(body ?: "") }.getOrNull()
                    ?: return@withContext Out.Failed("样本服务返回的不是 JSON（HTTP $code）", "badjson")

                // A missing "ok" counts as failure even on HTTP 200.
                if (j.optBoolean("ok", false)) Out.Ok(j.optInt("accepted", 0))
                else {
                    val errorCode = j.optString("code")
                    Out.Failed(fallbackMessage(errorCode, code), errorCode)
                }
            } catch (e: Exception) {
                Out.Failed(e.message?.takeIf { it.isNotBlank() } ?: "连不上样本服务", "network")
            } finally {
                conn?.disconnect()
            }
        }

    /**
     * A known server code picks the message. Otherwise the HTTP status decides.
     */
    private fun fallbackMessage(code: String, status: Int): String = when (code) {
        "unavailable" -> "样本服务暂不可用"
        "rate" -> "上传太频繁，请稍后再试"
        "too_large" -> "样本太大，请减少几条后重试"
        "badbody" -> "样本内容不被接受"
        "badmethod" -> "请求方法不对"
        "forbidden" -> "当前网络不允许上传"
        else -> if (status >= 500) "样本服务暂不可用" else "上传失败（HTTP $status）"
    }
}
