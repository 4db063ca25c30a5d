package plan.jiyiho.cn.tally.screens

import android.app.Activity
import android.content.Context

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.notify.AutoEntry

private class ToggleAutoEntry(
    private val context: Context,
    private val nav: Nav,
    private val activity: Activity?,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        when {
            !it -> {
                // Disabling never goes through the disclosure.
                AutoEntry.setEnabled(context, false)
                nav.say("已关闭自动记账，不再读取任何通知")
            }

            // Disclosure already accepted: enable now; otherwise enabling waits on askDisclosure's
            // callback.
            AutoEntry.disclosed -> enableNow(context, activity, nav)

            else -> askDisclosure(nav, context) { enableNow(context, activity, nav) }
        }
    }
}
