/*
 * Keeps the app-lock switch as Compose state backed by a private SharedPreferences file, plus an
 * in-memory flag for whether this process has been unlocked. init must run first to attach the
 * preferences and load the stored switch. Until then enabled reads false, and setEnabled changes
 * the value only in memory. Turning the switch on also marks the session unlocked.
 */
package plan.jiyiho.cn.tally.data

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf

/** 应用锁。开关持久化于本地 SharedPreferences。*/
object AppLock {
    private const val PREFS = "tally_app_lock"
    private const val KEY_ENABLED = "enabled"

    private val enabledState = mutableStateOf(false)
    val enabled: Boolean get() = enabledState.value

    private var prefs: SharedPreferences? = null

    /** true=当前会话已解锁（冷启动时为 false）。 */
    var sessionUnlocked: Boolean = false

    /** 载入本地开关。 */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        enabledState.value = p.getBoolean(KEY_ENABLED, false)
    }

    /** 设置开关；开启时将当前会话视为已解锁。 */
    fun setEnabled(context: Context, value: Boolean) {
        enabledState.value = value
        prefs?.edit()?.putBoolean(KEY_ENABLED, value)?.apply()
        if (value) sessionUnlocked = true
    }

    /** 设备是否已设置安全锁屏。 */
    fun canUse(context: Context): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isDeviceSecure == true
}
