package plan.jiyiho.cn.tally.analytics

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.baidu.mobstat.StatService
import plan.jiyiho.cn.tally.Nav

/**
 * Baidu Mtj mobile-app analytics facade.
 *
 * Tracking turns on ONLY after attach() finds a non-blank
 * <meta-data android:name="BaiduMobAd_STAT_ID"> in the manifest. While that meta-data is
 * blank the StatService SDK is never initialized — just this tiny manifest read.
 *
 * Every SDK call is wrapped in try/catch: a failure here can never crash the app.
 */
object TallyAnalytics {

    /** True once attach() found a configured STAT_ID. */
    var available by mutableStateOf(false)
        private set

    /** True once StatService was started successfully (only when available == true). */
    var enabled by mutableStateOf(false)
        private set
    private var initialized = false
    private var appKey = ""
    private var channel = "official"
    private var currentPage: String? = null

    private const val META_STAT_ID = "BaiduMobAd_STAT_ID"
    private const val META_CHANNEL = "BaiduMobAd_CHANNEL"

    /** Attach once at boot. Tracking starts only if a non-blank STAT_ID is present as a
     *  manifest meta-data; otherwise this is a no-op (SDK never initialized). */
    fun attach(context: Context) {
        val ctx = context.applicationContext
        appKey = readMeta(ctx, META_STAT_ID)
        // A blank or missing channel meta-data falls back to "official", the same value the field
        // starts with.
        channel = readMeta(ctx, META_CHANNEL).ifBlank { "official" }
        available = appKey.isNotBlank()
        if (available) ensureStarted(ctx)
        // else: dormant. No StatService init.
    }

    private fun ensureStarted(ctx: Context) {
        if (!available) return
        if (enabled) return
        // MAC collection is switched off both before init and again right after it.
        try { StatService.enableDeviceMac(ctx, false) } catch (_: Throwable) {}
        try {
            // initialized is kept apart from enabled, so a repeat call after a failed start()
            // skips init and only retries authorization and start().
            if (!initialized) {
                StatService.init(ctx, appKey, channel)
                initialized = true
                // Harden further: no MAC device-id, no app-list collection.
                StatService.enableDeviceMac(ctx, false)
                StatService.enableAppList(ctx, false)
                StatService.setOn(ctx, 16)
            }
            StatService.setAuthorizedState(ctx, true)
            StatService.start(ctx)
        } catch (_: Throwable) { return }
        // Set only after start() returned; any throw above leaves tracking off and makes page()
        // and pause() no-ops.
        enabled = true
        // Cleared so the first page() after starting emits onPageStart without ending a stale
        // page.
        currentPage = null
        try { StatService.autoTrace(ctx) } catch (_: Throwable) {}
        // Make the SDK header carry the real physical screen size.
        TallyStatsHeader.applyPhysicalScreen(ctx)
        // Hand the OAID to the SDK once it has been read.
        TallyOaid.request(ctx) { oaid ->
            if (enabled && oaid.isNotBlank()) {
                // This callback arrives later on the main thread, so enabled is checked again; an
                // empty OAID is never forwarded.
                try { StatService.setOaid(ctx, oaid) } catch (_: Throwable) {}
            }
        }
    }

    // ---- manual page tracking ------------------------------------------------------------

    /** Manually mark the current page. Only emits start when the page actually changes,
     *  so the same tab does not emit repeated page events. */
    fun page(context: Context, name: String) {
        if (!enabled) return
        // A repeated name emits nothing; going from HOME to TRANSACTIONS ends the HOME page, then
        // starts the next one.
        if (currentPage == name) return
        val ctx = context.applicationContext
        try {
            currentPage?.let { StatService.onPageEnd(ctx, it) }
            StatService.onPageStart(ctx, name)
        } catch (_: Throwable) {}
        // Updated even if an SDK call threw, so the next change still ends this page.
        currentPage = name
    }

    /** End tracking of the current page. No-op unless a page is currently being tracked. */
    fun pause(context: Context) {
        if (!enabled) return
        val name = currentPage ?: return
        try { StatService.onPageEnd(context.applicationContext, name) } catch (_: Throwable) {}
        // Cleared so resume() with the same name starts the page again instead of being dropped as
        // a duplicate.
        currentPage = null
    }

    /** Resume page tracking from the current screen (after pause()). */
    fun resume(context: Context, name: String) {
        page(context, name)
    }

    /** Stable short page names for the main tabs. */
    fun pageKey(tab: Nav.Tab): String = when (tab) {
        // These strings are the page names reported; changing one records that tab under a new
        // name.
        Nav.Tab.HOME -> "首页"
        Nav.Tab.TRANSACTIONS -> "明细"
        Nav.Tab.ANALYTICS -> "统计"
        Nav.Tab.ASSETS -> "资产"
        Nav.Tab.SETTINGS -> "设置"
    }

    /**
     * Any failure or missing key reads as "", which leaves tracking dormant.
     */
    private fun readMeta(ctx: Context, name: String): String = try {
        val ai = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        (ai.metaData?.getString(name) ?: "").trim()
    } catch (_: Throwable) {
        ""
    }
}
