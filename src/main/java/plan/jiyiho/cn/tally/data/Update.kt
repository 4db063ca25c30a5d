/*
 * Checks a remote JSON manifest for a newer build and turns the answer into a Compose-observed
 * State that screens read. checkNow runs fetch on the IO dispatcher, and fetch passes the body to
 * decide. checkNow then maps decide's Fetch result into State. Reminder counts, the last-check
 * time, the seen-intro code and the dismissed notice id are all kept in one private
 * SharedPreferences file. checkIfDue must finish before checkOnForeground does anything, and
 * foreground checks are further throttled by the stored last-check time.
 */
package plan.jiyiho.cn.tally.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.core.I18n

/**
 * 应用内更新检查：读取远端 app.json 清单，与本机版本 code 比较，
 * 维护界面要读的状态、提醒次数与应用内通知。
 */
object Update {

    /** 一次检查的结果：有新版、已是最新，或失败。 */
    sealed class Fetch {
        /**
         * Built when the manifest code is higher than the installed code; decide has already
         * clamped minCode.
         */
        data class New(
            val version: String,
            val notes: String,
            val url: String,
            val code: Int,
            val minCode: Int = 0,
            val notice: String = "",
            val noticeId: String = "",
            val noticeUrl: String = ""
        ) : Fetch()

        /**
         * Used when the manifest code is equal or lower, so only the minimum code and the notice
         * still matter.
         */
        data class Latest(
            val minCode: Int = 0,
            val notice: String = "",
            val noticeId: String = "",
            val noticeUrl: String = ""
        ) : Fetch()

        /**
         * Carries a user-facing message; checkNow never lets a failure replace an AVAILABLE state.
         */
        data class Broken(val message: String) : Fetch()
    }

    /** 检查流程所处的阶段。 */
    enum class Phase { IDLE, CHECKING, LATEST, AVAILABLE, FAILED }

    /**
     * Snapshot shown by the UI. Each check replaces it whole, except a failure after AVAILABLE,
     * which keeps the old snapshot.
     */
    data class State(
        val phase: Phase = Phase.IDLE,
        val version: String = "",
        val notes: String = "",
        val url: String = "https://tally-updates.example/Tally/app.json",
        val error: String = "",
        /** 远端 app.json 的 code。 */
        val code: Int = 0,
        /** 对这一版本已提醒过的次数。 */
        val nagCount: Int = 0,
        /** 最低可用 code；高于本机 code 即强制升级。 */
        val minCode: Int = 0,
        val notice: String = "",
        val noticeId: String = "",
        val noticeUrl: String = "",
        val forced: Boolean = false
    )

    /**
     * Held in Compose state so readers recompose when a check changes it; only this object can
     * assign it.
     */
    var state by mutableStateOf(State()); private set

    /** 启动检查完成后，回到前台时才允许再查。 */
    @Volatile
    private var startupChecked = false

    /** 启动时检查一次，并计入提醒次数。 */
    suspend fun checkIfDue(context: Context) {
        checkNow(context, auto = true)
        // Set only after the first check returns, so foreground checks stay off until then, even
        // if that check failed.
        startupChecked = true
    }

    /**
     * 回到前台时检查：须启动检查已完成、当前不在检查中，
     * 且距上次检查至少 [FOREGROUND_MIN_GAP_MS]。不计入提醒次数。
     */
    suspend fun checkOnForeground(context: Context) {
        if (!startupChecked) return
        if (state.phase == Phase.CHECKING) return
        // The stored time is written after every attempt, failed ones too, so a check at time t
        // blocks foreground checks until t + 300000 ms.
        if (System.currentTimeMillis() - lastCheckAt(context) < FOREGROUND_MIN_GAP_MS) return
        checkNow(context, auto = false)
        startupChecked = true
    }

    /** 上次真出去问了的时刻（0=没过）。 */
    fun lastCheckAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST, 0L)

    /** 已看过介绍的版本 code（0 表示没看过）。 */
    fun introSeen(context: Context): Int =
        prefs(context).getInt(KEY_INTRO_SEEN, 0)

    /** 记下已看过介绍的版本 code；非正数不记。 */
    fun markIntroSeen(context: Context, code: Int) {
        if (code > 0) prefs(context).edit().putInt(KEY_INTRO_SEEN, code).apply()
    }

    /** 忽略当前这则通知，并把它的编号记入偏好。 */
    fun dismissNotice(context: Context) {
        val id = state.noticeId
        if (id.isBlank()) return
        // The in-memory copy updates the UI at once; the stored copy is reloaded at the start of
        // every check.
        dismissedNoticeId = id
        prefs(context).edit().putString(KEY_NOTICE_DISMISSED, id).apply()
    }

    /** 已被忽略的通知编号。 */
    var dismissedNoticeId by mutableStateOf(""); private set

    /** 手动“检查更新”，不计入提醒次数。 */
    suspend fun checkNow(context: Context) = checkNow(context, auto = false)

    /**
     * auto decides whether a New result increments the stored reminder count or only reads it.
     */
    private suspend fun checkNow(context: Context, auto: Boolean) {
        val store = prefs(context)
        val local = installedVersionCode(context)
        val previous = state
        // 已显示的新版信息在检查期间保留
        if (previous.phase != Phase.AVAILABLE) state = State(phase = Phase.CHECKING)
        // Reloaded from preferences on each check, so a dismissal survives restarts.
        dismissedNoticeId = store.getString(KEY_NOTICE_DISMISSED, "") ?: ""
        val fetched = withContext(Dispatchers.IO) { fetch(local) }
        // Written whatever the result, and this is the time the foreground throttle measures.
        store.edit().putLong(KEY_LAST, System.currentTimeMillis()).apply()
        when (fetched) {
            is Fetch.New -> state = State(
                phase = Phase.AVAILABLE,
                version = fetched.version,
                notes = fetched.notes,
                url = fetched.url,
                code = fetched.code,
                nagCount = if (auto) registerNag(store, fetched.code)
                           else nagCountFor(store, fetched.code),
                minCode = fetched.minCode,
                notice = fetched.notice,
                noticeId = fetched.noticeId,
                noticeUrl = fetched.noticeUrl,
                forced = forceRequired(fetched.minCode, local)
            )
            is Fetch.Latest -> {
                // Once the app is up to date, a later newer version starts counting reminders from
                // 1 again.
                clearNags(store)
                state = State(
                    phase = Phase.LATEST,
                    minCode = fetched.minCode,
                    notice = fetched.notice,
                    noticeId = fetched.noticeId,
                    noticeUrl = fetched.noticeUrl,
                    forced = forceRequired(fetched.minCode, local)
                )
            }
            is Fetch.Broken -> state =
                if (previous.phase == Phase.AVAILABLE) previous
                else previous.copy(phase = Phase.FAILED, error = fetched.message)
        }
    }

    /**
     * Any parse error, such as a body that is not a JSON object, becomes Broken instead of
     * propagating. Missing keys fall back to defaults, so an empty object yields code 0 and, for
     * any positive local code, Latest.
     */
    internal fun decide(body: String, localCode: Int): Fetch = try {
        val json = JSONObject(body)
        val code = json.optInt("code", 0)
        val notes = localizedNotes(json)
        // Clamped so the minimum never exceeds the offered code: code 12 with minCode 20 gives 12,
        // and a negative code gives 0.
        val minCode = json.optInt("minCode", 0).coerceIn(0, maxOf(code, 0))
        val notice = localizedNotice(json)
        // Strictly greater, so a manifest code equal to the installed one reports Latest.
        if (code > localCode) Fetch.New(
            version = json.optString("version", ""),
            notes = notes,
            url = json.optString(
                "url", "https://tally-updates.example/Tally/app.json"
            ),
            code = code,
            minCode = minCode,
            notice = notice,
            noticeId = noticeIdOf(json, notice),
            noticeUrl = noticeUrlOf(json)
        ) else Fetch.Latest(minCode, notice, noticeIdOf(json, notice), noticeUrlOf(json))
    } catch (e: Exception) { Fetch.Broken("\u6e05\u5355\u8bfb\u4e0d\u51fa\u6765\u8bf4\u660e\uff1a${e.message ?: "\u683c\u5f0f\u4e0d\u5bf9"}") }

    /** 本语言的更新说明；为空时退回 notes。 */
    private fun localizedNotes(json: JSONObject): String {
        val key = when (AppLanguage.current()) {
            I18n.Lang.ZH_CN -> "notes"
            I18n.Lang.EN -> "notes_en"
            I18n.Lang.ZH_TW -> "notes_tw"
            I18n.Lang.JA -> "notes_ja"
            I18n.Lang.KO -> "notes_ko"
        }
        // Falls back to the base key when the language-specific notes are missing or blank.
        return json.optString(key).ifBlank { json.optString("notes") }
    }

    /**
     * 本语言的应用内通知；为空时退回 notice，去掉首尾空白并截到 500 字。
     * json.optString 缺键即 ""。
     */
    private fun localizedNotice(json: JSONObject): String {
        val key = when (AppLanguage.current()) {
            I18n.Lang.ZH_CN -> "notice"
            I18n.Lang.EN -> "notice_en"
            I18n.Lang.ZH_TW -> "notice_tw"
            I18n.Lang.JA -> "notice_ja"
            I18n.Lang.KO -> "notice_ko"
        }
        // Trimming happens after the fallback, so a whitespace-only notice ends up empty, and
        // noticeIdOf then returns an empty id.
        return json.optString(key).ifBlank { json.optString("notice") }.trim().take(500)
    }

    /**
     * An empty id means there is nothing to dismiss, since dismissNotice returns early on a blank
     * id.
     */
    private fun noticeIdOf(json: JSONObject, notice: String): String {
        if (notice.isBlank()) return ""
        // An explicit id is trimmed and cut to 64 characters. Otherwise the id is "n", the text's
        // hash in base 16 (with a leading minus when negative), "-" and the length, so a
        // 30-character notice ends in "-30". Editing the text then makes a new id that an earlier
        // dismissal no longer matches.
        val explicit = json.optString("notice_id").trim().take(64)
        if (explicit.isNotBlank()) return explicit
        // 没有 notice_id 时由内容哈希与长度生成
        return "n" + notice.hashCode().toString(16) + "-" + notice.length
    }

    /**
     * Anything that does not start with the fixed prefix, including a missing key, yields an empty
     * string.
     */
    private fun noticeUrlOf(json: JSONObject): String =
        // 只接受本站链接
        json.optString("notice_url").trim().takeIf {
            it.startsWith("https://tally-updates.example/")
        }.orEmpty()

    /** 同一版本的提醒计数加一；换了版本从 1 起算。 */
    private fun registerNag(store: SharedPreferences, targetCode: Int): Int {
        // For example, stored code 12 with count 3 and target 12 gives 4. Target 13 resets the
        // count to 1 and stores 13 as the new code.
        val n = (if (store.getInt(KEY_NAG_CODE, 0) == targetCode)
            store.getInt(KEY_NAG_COUNT, 0) else 0) + 1
        store.edit().putInt(KEY_NAG_CODE, targetCode)
            .putInt(KEY_NAG_COUNT, n).apply()
        return n
    }

    /** 这一版本已记的提醒次数；记着的是别的版本则为 0。 */
    private fun nagCountFor(store: SharedPreferences, targetCode: Int): Int =
        if (store.getInt(KEY_NAG_CODE, 0) == targetCode) store.getInt(KEY_NAG_COUNT, 0) else 0

    /** 清除提醒计数。 */
    private fun clearNags(store: SharedPreferences) {
        store.edit().remove(KEY_NAG_CODE).remove(KEY_NAG_COUNT).apply()
    }

    // Strictly greater: equality never forces.
    internal fun forceRequired(minCode: Int, localCode: Int): Boolean = minCode > localCode

    /**
     * Every failure path returns Broken: network exceptions, a non-200 status, or a parse error
     * inside decide. Both the connect and read timeouts are 8000 ms.
     */
    private fun fetch(localCode: Int): Fetch = try {
        val conn = (URL(plan.jiyiho.cn.tally.core.ServerBase.url("https://tally-updates.example/Tally/app.json")).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Only status 200 is read, and the body is decoded as UTF-8. The connection is closed
            // in finally whatever the outcome.
            if (conn.responseCode != 200) Fetch.Broken("\u670d\u52a1\u5668\u8fd4\u56de ${conn.responseCode}")
            else decide(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }, localCode)
        } finally { conn.disconnect() }
    } catch (e: Exception) { Fetch.Broken(e.message ?: "\u8fde\u4e0d\u4e0a\u670d\u52a1\u5668") }

    /**
     * Going through applicationContext means every caller's context opens the same preferences
     * file.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    const val NAG_ALERT = 4
    const val NAG_FORCE = 5
    const val SNAPSHOT_ISLAND_PREVIEW = false

    /** 回到前台时两次检查之间的最小间隔。 */
    private const val FOREGROUND_MIN_GAP_MS = 5 * 60 * 1000L

    /**
     * KEY_NAG_CODE and KEY_NAG_COUNT are written together by registerNag and removed together by
     * clearNags.
     */
    private const val PREFS = "tally_update"
    private const val KEY_INTRO_SEEN = "intro_seen_code"
    private const val KEY_NOTICE_DISMISSED = "notice_dismissed"
    /** 上次检查的时刻。 */
    private const val KEY_LAST = "last_check_at"
    /** 提醒计数所属的版本 code。 */
    private const val KEY_NAG_CODE = "nag_target_code"
    private const val KEY_NAG_COUNT = "nag_count"

}
