/*
 * Handles the auto-entry switch. Turning it off is immediate. Turning it on goes through
 * enableNow, either at once when the disclosure is already accepted or from the disclosure
 * prompt's callback.
 */
package plan.jiyiho.cn.tally.screens

import android.app.Activity
import android.content.Context

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.notify.AutoEntry

internal class ToggleAutoEntry(
    private val context: Context,
    private val nav: Nav,
    private val activity: Activity?,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        when {
            // Switching off never touches the disclosure or permissions; it only stores the flag
            // and shows a toast.
            !it -> {
                AutoEntry.setEnabled(context, false)
                nav.say("已关闭自动记账，不再读取任何通知")
            }

            // Disclosure already accepted: enable now; otherwise enabling waits on askAutoEntryDisclosure's
            // callback.
            AutoEntry.disclosed -> enableNow(context, activity, nav)

            else -> askAutoEntryDisclosure(nav, context) { enableNow(context, activity, nav) }
        }
    }
}

/** 开启自动记账;系统要求运行时通知权限时顺带请求。 */
private fun enableNow(context: Context, activity: Activity?, nav: Nav) {
    AutoEntry.setEnabled(context, true)
    // The enabled flag is saved before this check, so with a null activity auto-entry is still on
    // but no permission request is made.
    if (AutoEntry.needsRuntimeNotificationPermission(context)) activity?.let(AutoEntry::requestNotificationPermission)
    nav.say("已开启自动记账")
}
