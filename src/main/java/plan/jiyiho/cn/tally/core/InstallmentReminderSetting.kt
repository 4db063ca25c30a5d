package plan.jiyiho.cn.tally.core

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The installment-reminder switch state. Enabled by default.
 * Held in [mutableStateOf] (seeds [enabled]); [set] publishes and persists to a raw
 * SharedPreferences key of the shared `tally_ui_state` file.
 */
object InstallmentReminderSetting {
    private const val KEY = "installment.reminder"

    const val LEAD_DAYS = 3

    private const val PREFS = "tally_ui_state"

    private var prefs: SharedPreferences? = null

    var enabled: Boolean by mutableStateOf(true)
        private set

    /** Seed the memory value from disk. */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // An absent key reads as true, matching the in-memory default.
        enabled = p.getBoolean(KEY, true)
    }

    fun set(context: Context, value: Boolean) {
        // An unchanged value skips both the state publish and the disk write.
        if (enabled == value) return
        enabled = value
        // Works even when init never ran: opens the same file on demand and caches it.
        val p = prefs ?: context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it }
        p.edit().putBoolean(KEY, value).apply()
    }
}
