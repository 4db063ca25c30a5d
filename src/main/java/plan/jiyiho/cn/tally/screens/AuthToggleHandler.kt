/*
 * Starts an app-lock change. A tap stores the wanted state and opens a system authentication
 * prompt. A result handler that shares the same busy and pending state applies the change later.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.AppLock
import plan.jiyiho.cn.tally.ui.ToastTone

internal class AuthToggleHandler(
    private val context: Context,
    private val nav: Nav,
    private val systemAuth: (title: String, subtitle: String) -> Unit,
    private val authBusy: MutableState<Boolean>,
    private val pendingWant: MutableState<Boolean?>,
) : (Boolean) -> Unit {
    override fun invoke(enable: Boolean) {
        // Taps are ignored while a prompt is open. authBusy stays set until the result handler
        // clears it.
        if (!authBusy.value) {
            // Only enabling needs a device credential to be set up. Disabling skips this check.
            if (enable && !AppLock.canUse(context)) nav.say(
                "请先在系统设置里设置锁屏密码、指纹或面容",
                ToastTone.DANGER,
                durationMs = 5000
            )
            else {
                authBusy.value = true
                pendingWant.value = enable
                systemAuth(
                    if (enable) "验证后开启应用锁" else "验证后关闭应用锁",
                    "使用指纹、面容或锁屏密码"
                )
            }
        }
    }
}
