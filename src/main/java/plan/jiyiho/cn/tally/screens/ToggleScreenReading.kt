/*
 * Handles the screen-reading switch. Turning it off stores the flag. Turning it on also stores the
 * flag, then only toasts when access is already granted; otherwise it sends the user to the
 * accessibility settings.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.ui.ToastTone

internal class ToggleScreenReading(
    private val context: Context,
    private val nav: Nav,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (!it) {
            AutoEntry.setScreenEnabled(context, false)
            nav.say("已关闭读屏增强，只读取通知")
        } else if (AutoEntry.screenGranted) {
            AutoEntry.setScreenEnabled(context, true)
            nav.say("已开启读屏增强", ToastTone.SUCCESS)
        } else {
            // The flag is stored as on even though access is not yet granted. The 8 000 ms toast
            // that follows offers the same settings jump again through its action.
            AutoEntry.setScreenEnabled(context, true)
            AutoEntry.openScreenAccessSettings(context)
            nav.say(
                "请在系统「无障碍」里找到 Tally 并打开开关",
                ToastTone.NEUTRAL,
                actionLabel = "去开启",
                action = { AutoEntry.openScreenAccessSettings(context) },
                durationMs = 8_000,
            )
        }
    }
}
