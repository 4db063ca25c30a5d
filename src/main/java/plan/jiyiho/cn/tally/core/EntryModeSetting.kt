/*
 * Keeps whether new entries open in AI quick entry or manual entry as observable Compose state and
 * persists it in a private SharedPreferences file. init loads the saved value, and set updates the
 * state and writes it back.
 */
package plan.jiyiho.cn.tally.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 首页新建入口模式：true = AI 快速记账，false = 手动记账。
 * 保存在本机 prefs 中。
 */
object EntryModeSetting {
    private const val PREFS = "tally_ui_state"
    private const val KEY = "entry.mode.ai"

    /**
     * Compose readers of ai recompose when set changes it; it stays false until init runs.
     */
    var ai by mutableStateOf(false)
        private set

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also {
            ai = it.getBoolean(KEY, false)
        }
    }

    fun set(context: Context, ai: Boolean) {
        this.ai = ai
        (prefs ?: context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it })
            .edit().putBoolean(KEY, ai).apply()
    }
}
