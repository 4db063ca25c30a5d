/*
 * Boolean callback that passes the flag to AutoLog.setAutoUpload and then shows a neutral toast
 * saying whether anonymous auto-upload was turned on or off.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.notify.AutoLog
import plan.jiyiho.cn.tally.ui.ToastTone

internal class SetAutoUploadEnabled(
    private val context: Context,
    private val nav: Nav,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        AutoLog.setAutoUpload(context, enabled)
        nav.say(if (enabled) "已开启自动匿名上传" else "已关闭自动匿名上传", ToastTone.NEUTRAL)
    }
}
