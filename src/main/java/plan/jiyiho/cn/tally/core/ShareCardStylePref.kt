/*
 * Keeps the chosen share-card style as Compose state, so composables that read selected recompose
 * when it changes; init loads the stored key into it, and select updates it and saves the key
 * asynchronously through apply.
 */
package plan.jiyiho.cn.tally.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 分享账单样式的选择，保存在 SharedPreferences 中。
 */
object ShareCardStylePref {
    private const val KEY = "share.card.style"
    private const val PREFS = "tally_ui_state"
    private var prefs: SharedPreferences? = null
    var selected by mutableStateOf(ShareCardStyle.STANDARD)
        private set

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { preferences ->
            selected = ShareCardStyle.fromKey(preferences.getString(KEY, null))
        }
    }

    fun select(context: Context, style: ShareCardStyle) {
        selected = style
        // If select runs before init, this opens the preferences and caches them for later calls.
        val sp = prefs ?: context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it }
        sp.edit().putString(KEY, style.key).apply()
    }
}
