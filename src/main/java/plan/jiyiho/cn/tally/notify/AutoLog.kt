package plan.jiyiho.cn.tally.notify

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/** 识别记录：最近 24 小时的疑似账单，最多 50 条，只存本机。 */
object AutoLog {
    private const val PREFS = "tally_auto_log"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_AUTO_UPLOAD = "auto_upload"
    private const val KEY_TRACES = "traces"
    const val MAX_TRACES = 50
    const val KEEP_MS = 24 * 60 * 60_000L
    private const val BATCH = 20

    var enabled by mutableStateOf(true); private set
    var autoUpload by mutableStateOf(false); private set
    var traces by mutableStateOf<List<AutoTrace>>(emptyList()); private set

    private var prefs: SharedPreferences? = null

    @Synchronized
    fun init(context: Context) {
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        enabled = p.getBoolean(KEY_ENABLED, true)
        autoUpload = p.getBoolean(KEY_AUTO_UPLOAD, false)
        traces = runCatching { decode(p.getString(KEY_TRACES, null)) }.getOrDefault(emptyList())
        prune()
    }

    fun setEnabled(context: Context, on: Boolean) {
        init(context)
        enabled = on
        prefs?.edit()?.putBoolean(KEY_ENABLED, on)?.apply()
    }

    fun setAutoUpload(context: Context, on: Boolean) {
        init(context)
        autoUpload = on
        prefs?.edit()?.putBoolean(KEY_AUTO_UPLOAD, on)?.apply()
        if (on) AutoSampleUploader.flush(context)
    }

    /** 新记录放最前；同 id 的旧记录被替换。关闭记录时不新增。 */
    @Synchronized
    fun record(context: Context, trace: AutoTrace) {
        init(context)
        if (!enabled) return
        traces = listOf(trace) + traces.filter { it.id != trace.id }
        save()
        AutoSampleUploader.scheduleOnNewTrace(context)
    }

    @Synchronized
    fun setStatus(context: Context, id: String, status: String) {
        init(context)
        if (traces.none { it.id == id }) return
        traces = traces.map { if (it.id == id) it.copy(status = status) else it }
        save()
        if (status == "confirmed") AutoSampleUploader.scheduleOnNewTrace(context)
    }

    /** 忽略一条记录；它若还是待确认草稿，也一并从草稿里移除。 */
    fun dismiss(context: Context, id: String) {
        AutoEntry.drafts.find { it.id == id }?.let { AutoEntry.remove(context, it) }
        setStatus(context, id, "ignored")
    }

    @Synchronized
    fun clear(context: Context) {
        init(context)
        traces = emptyList()
        save()
    }

    @Synchronized
    fun markUploaded(context: Context, ids: List<String>) {
        init(context)
        val set = ids.toSet()
        traces = traces.map { if (it.id in set) it.copy(uploaded = true) else it }
        save()
    }

    /** 手动上传：24 小时内尚未上传的记录，一次最多 20 条。 */
    fun uploadCandidates(): List<AutoTrace> = live().filter { !it.uploaded }.take(BATCH)

    /** 自动上传只发确认过的记录，一次最多 20 条。 */
    fun autoUploadCandidates(): List<AutoTrace> = live().filter { !it.uploaded && it.status == "confirmed" }.take(BATCH)

    fun pendingUploadCount(): Int = live().count { !it.uploaded && it.status == "confirmed" }

    private fun live(now: Long = System.currentTimeMillis()): List<AutoTrace> =
        traces.filter { now - it.capturedAt <= KEEP_MS }

    private fun prune() {
        val kept = live().take(MAX_TRACES)
        if (kept.size != traces.size) { traces = kept; save() }
    }

    private fun save() {
        traces = live().take(MAX_TRACES)
        val arr = JSONArray()
        traces.forEach { t ->
            arr.put(JSONObject().apply {
                put("id", t.id); put("clientId", t.clientId); put("packageName", t.packageName)
                put("appLabel", t.appLabel); put("title", t.title); put("body", t.body)
                put("postedAt", t.postedAt); put("capturedAt", t.capturedAt); put("source", t.source)
                put("reason", t.reason); put("typeHint", t.typeHint ?: JSONObject.NULL)
                put("amountMinor", t.amountMinor ?: JSONObject.NULL); put("currency", t.currency)
                put("merchant", t.merchant); put("confidence", t.confidence); put("status", t.status)
                put("uploaded", t.uploaded)
            })
        }
        prefs?.edit()?.putString(KEY_TRACES, arr.toString())?.apply()
    }

    private fun decode(text: String?): List<AutoTrace> {
        if (text.isNullOrBlank()) return emptyList()
        val arr = JSONArray(text)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            AutoTrace(
                id = o.getString("id"), clientId = o.optString("clientId"), packageName = o.optString("packageName"),
                appLabel = o.optString("appLabel"), title = o.optString("title"), body = o.optString("body"),
                postedAt = o.optLong("postedAt"), capturedAt = o.optLong("capturedAt"),
                source = o.optString("source", "notification"), reason = o.optString("reason"),
                typeHint = if (o.isNull("typeHint")) null else o.optString("typeHint"),
                amountMinor = if (o.isNull("amountMinor")) null else o.optLong("amountMinor"),
                currency = o.optString("currency"), merchant = o.optString("merchant"),
                confidence = o.optString("confidence"), status = o.optString("status"),
                uploaded = o.optBoolean("uploaded"),
            )
        }
    }
}
