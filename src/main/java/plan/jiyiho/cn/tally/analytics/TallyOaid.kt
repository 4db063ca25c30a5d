/*
 * Reads the device OAID once, on a background thread via MdidSdkHelper, and delivers it, possibly
 * empty, to a callback on the main thread. The requested flag makes every later call return at
 * once, even if the first read failed. If InitSdk throws, the callback may never run.
 */
package plan.jiyiho.cn.tally.analytics

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier

/**
 * 读取 OAID(交给百度统计)。
 *
 * 失败静默:InitSdk 异常不阻塞、不崩。
 */
object TallyOaid {

    @Volatile
    private var requested = false
    private val main = Handler(Looper.getMainLooper())

    /** 初始化 OAID SDK 并读取 OAID;非阻塞,结果回调主线程。只执行一次。 */
    fun request(context: Context, onOaid: (String) -> Unit) {
        if (requested) return
        requested = true
        val ctx = context.applicationContext
        Thread({
            try {
                MdidSdkHelper.InitSdk(ctx, true, object : IIdentifierListener {
                    override fun OnSupport(supported: Boolean, supplier: IdSupplier?) {
                        val oaid = try {
                            // Unsupported devices, a null supplier or a null OAID all yield "", so
                            // callers must treat a blank value as no OAID.
                            if (supported) supplier?.oaid?.trim().orEmpty() else ""
                        } catch (_: Throwable) {
                            ""
                        }
                        // Posting keeps onOaid on the main looper whatever thread the SDK calls
                        // OnSupport from.
                        main.post { onOaid(oaid) }
                    }
                })
            } catch (_: Throwable) {
                // 初始化异常:静默跳过
            }
        }, "tally-oaid").start()
    }
}
