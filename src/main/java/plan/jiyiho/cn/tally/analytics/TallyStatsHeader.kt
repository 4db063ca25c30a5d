package plan.jiyiho.cn.tally.analytics

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import org.json.JSONObject

/**
 * Writes the real physical screen size into the Baidu Mtj header.
 *
 * We overwrite the two screen-size header fields with real values, then push the header
 * into DataCore so every subsequent upload carries them. The fields are private, so we
 * reflect to force an update. Every step is guarded by try/catch, so this is safe to
 * call — it simply no-ops if the layout ever changes (never crashes).
 */
object TallyStatsHeader {

    /** Physical (short side, long side) in px, or null if unavailable/invalid. */
    private fun physicalSize(ctx: Context): Pair<Int, Int>? {
        val dm = DisplayMetrics()
        return try {
            // getRealMetrics includes the system bar areas, unlike getMetrics.
            @Suppress("DEPRECATION")
            (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(dm)
            val w = dm.widthPixels
            val h = dm.heightPixels
            // Orientation is irrelevant: 1080x2400 and 2400x1080 both give (1080, 2400). A zero or
            // negative side gives null, and nothing is written.
            if (w > 0 && h > 0) minOf(w, h) to maxOf(w, h) else null
        } catch (_: Throwable) {
            null
        }
    }

    /** Force CooperService to use (and upload) the real physical screen size. */
    fun applyPhysicalScreen(ctx: Context) {
        val (sw, sh) = physicalSize(ctx) ?: return
        try {
            val cooperCls = Class.forName("com.baidu.mobstat.CooperService")
            // A null instance or header ends the call without changing anything.
            val instance = cooperCls.getMethod("instance").invoke(null) ?: return
            val header = instance.javaClass.getMethod("getHeadObject").invoke(instance) ?: return
            val headCls = header.javaClass

            // header.a(ctx) is private; force it.
            val a = headCls.getDeclaredMethod("a", Context::class.java).apply { isAccessible = true }
            // Runs before the two field writes below, so those writes come last.
            a.invoke(header, ctx)

            // j receives the short side and k the long side.
            headCls.getDeclaredField("j").apply { isAccessible = true }.setInt(header, sw)
            headCls.getDeclaredField("k").apply { isAccessible = true }.setInt(header, sh)

            // Push the in-memory header (incl. our corrected screen values) into DataCore
            // so subsequent events actually upload it.
            val dataCoreCls = Class.forName("com.baidu.mobstat.DataCore")
            // A static field, read with a null receiver. updateHeader is called only when it holds
            // a JSONObject; otherwise the new values stay in the in-memory header only.
            val json = dataCoreCls.getDeclaredField("a").apply { isAccessible = true }.get(null)
            if (json is JSONObject) {
                headCls.getMethod("updateHeader", Context::class.java, JSONObject::class.java)
                    .invoke(header, ctx, json)
            }
        } catch (_: Throwable) {
            // Reflection/layout changed — leave the SDK header untouched (no crash).
        }
    }
}
