/*
 * Keeps the settings search history in process-wide Compose state, so readers of entries recompose
 * when it changes. It is persisted as one newline-joined string. Call init first to load saved
 * keywords; until then entries is empty.
 */
package plan.jiyiho.cn.tally.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 设置页搜索的历史关键词持久化。
 *
 * 最近一条置顶、忽略大小写去重、最多 8 条；空输入不记。[entries] 的写入全部经 [write]：
 * 先更新 Compose 状态，再写入 SharedPreferences。
 */

private const val PREFS = "tally_ui_state"
/**
 * Stored as a single string with one keyword per line.
 */
private const val KEY = "settings.search_history.v1"
private const val MAX = 8

object SettingsSearchHistory {
    private var prefs: SharedPreferences? = null

    private var entriesState by mutableStateOf<List<String>>(emptyList())
    val entries: List<String> get() = entriesState

    /**
     * Reloading replaces the in-memory list with whatever is stored.
     */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it }
        entriesState = decode(p.getString(KEY, null))
    }

    /** 记录一条关键词。 */
    fun record(context: Context, query: String) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return
        // With ["Theme", "font"], recording "theme " gives ["theme", "font"].
        val next = (listOf(trimmed) + entries.filter { !it.equals(trimmed, ignoreCase = true) }).take(MAX)
        // Skips the write when nothing changed, for example when re-recording the current first
        // entry exactly.
        if (next == entries) return
        write(context, next)
    }

    /**
     * Unlike record, the query is not trimmed before comparing.
     */
    fun remove(context: Context, query: String) {
        val next = entries.filter { !it.equals(query, ignoreCase = true) }
        if (next.size == entries.size) return
        write(context, next)
    }

    fun clear(context: Context) {
        if (entries.isEmpty()) return
        write(context, emptyList())
    }

    private fun write(context: Context, next: List<String>) {
        entriesState = next
        // Opens the preferences lazily if init was never called.
        val p = prefs ?: context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it }
        p.edit().putString(KEY, next.joinToString("\n")).apply()
    }

    /**
     * A missing value gives an empty list; blank lines are dropped and at most eight are kept.
     */
    private fun decode(raw: String?): List<String> =
        (raw ?: "").split('\n').map { it.trim() }.filter { it.isNotEmpty() }.take(MAX)
}
