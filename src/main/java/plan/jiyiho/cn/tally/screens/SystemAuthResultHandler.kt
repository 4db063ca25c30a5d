/*
 * Finishes an app-lock change after system authentication. It reads the wanted state stored by the
 * toggle handler and clears the shared pending and busy flags.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.AppLock
import plan.jiyiho.cn.tally.ui.ToastTone

internal class SystemAuthResultHandler(
    private val context: Context,
    private val nav: Nav,
    private val pendingWant: MutableState<Boolean?>,
    private val authBusy: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        val want = pendingWant.value
        // Both flags are reset before any other work, so every outcome reopens the toggle. A
        // success with no pending request changes nothing and shows no message.
        pendingWant.value = null
        authBusy.value = false
        if (success && want != null) {
            AppLock.setEnabled(context, want)
            nav.say(
                if (want) "应用锁已开启，下次切后台回来需解锁" else "应用锁已关闭",
                ToastTone.SUCCESS
            )
        } else if (!success) nav.say("没有完成验证，应用锁设置未改变", ToastTone.DANGER)
    }
}
