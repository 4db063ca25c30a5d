/*
 * Keeps every monthly summary and the set of read month keys in memory, and mirrors both to one
 * SharedPreferences file as two JSON arrays. init must run first. It loads both arrays and skips
 * malformed entries. Until it runs, persist has no prefs, so changes stay in memory only. Any call
 * that alters state rewrites both arrays in full, not just the changed entry.
 */
package plan.jiyiho.cn.tally.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * SharedPreferences 实现的月度总结本地存储。
 * - `tally_monthly_summary.summaries.v1`：JSON 数组，每项对应一条月度总结（[MonthlySummary.toJson]）
 * - `tally_monthly_summary.read.v1`：已读 monthKey 集合
 */
object MonthlySummaryPref : MonthlySummaryStore {
    private const val PREFS = "tally_monthly_summary"
    private const val KEY_SUMMARIES = "summaries.v1"
    private const val KEY_READ = "read.v1"

    private var prefs: SharedPreferences? = null
    /**
     * Keyed by monthKey in insertion order, which is the order persist writes summaries;
     * overwriting an existing key keeps its old position, and listAll re-sorts anyway.
     */
    private val cache = LinkedHashMap<String, MonthlySummary>()
    private val readKeys = LinkedHashSet<String>()

    fun init(context: Context) {
        val app = context.applicationContext
        val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = sp

        // A failed read becomes null, so the cache stays empty instead of init throwing.
        val rawSummaries = runCatching { sp.getString(KEY_SUMMARIES, null) }.getOrNull()
        cache.clear()
        if (!rawSummaries.isNullOrBlank()) {
            // Any exception here stops the loop; entries loaded before it stay in the cache.
            runCatching {
                val arr = JSONArray(rawSummaries)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val monthKey = obj.optString("monthKey")
                    if (monthKey.isBlank()) continue
                    val s = MonthlySummary.fromJson(obj) ?: continue
                    // The cache key comes from the stored monthKey field, not from the parsed
                    // summary.
                    cache[monthKey] = s
                }
            }
        }

        readKeys.clear()
        runCatching {
            // A missing value parses as an empty list, leaving no month marked read.
            val rawRead = sp.getString(KEY_READ, null) ?: "[]"
            val arr = JSONArray(rawRead)
            for (i in 0 until arr.length()) {
                val key = arr.optString(i)
                if (key.isNotBlank()) readKeys.add(key)
            }
        }
    }

    override fun listAll(): List<MonthlySummary> {
        return cache.values.sortedByDescending { it.range.start }
    }

    override fun get(monthKey: String): MonthlySummary? = cache[monthKey]

    override fun save(summary: MonthlySummary) {
        cache[summary.monthKey] = summary
        persist()
    }

    override fun markRead(monthKey: String) {
        val added = readKeys.add(monthKey)
        // Only a real change triggers a write, so marking the same month twice writes once.
        if (added) persist()
    }

    override fun markUnread(monthKey: String) {
        val removed = readKeys.remove(monthKey)
        if (removed) persist()
    }

    override fun isRead(monthKey: String): Boolean = readKeys.contains(monthKey)

    override fun remove(monthKey: String) {
        val removed = cache.remove(monthKey) != null
        val readRemoved = readKeys.remove(monthKey)
        // Dropping the read flag too means a later summary for the same month starts unread.
        if (removed || readRemoved) persist()
    }

    override fun clear() {
        cache.clear()
        readKeys.clear()
        persist()
    }

    private fun persist() {
        val sp = prefs ?: return
        val summariesArr = JSONArray()
        cache.values.forEach { summariesArr.put(it.toJson()) }
        val readArr = JSONArray()
        readKeys.forEach { readArr.put(it) }
        // apply() writes in the background; memory is already updated, so later reads through this
        // object see the change at once.
        sp.edit()
            .putString(KEY_SUMMARIES, summariesArr.toString())
            .putString(KEY_READ, readArr.toString())
            .apply()
    }
}
