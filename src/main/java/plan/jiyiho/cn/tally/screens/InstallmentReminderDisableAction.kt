/*
 * Turns installment reminders off. It first stores false through InstallmentReminderSetting, then
 * shows a success toast via nav.say saying they can be re-enabled in settings.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.InstallmentReminderSetting
import plan.jiyiho.cn.tally.ui.ToastTone

internal class InstallmentReminderDisableAction(
    private val context: Context,
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        InstallmentReminderSetting.set(context, false)
        nav.say("已关闭分期还款提醒，可在设置中重新开启", ToastTone.SUCCESS)
    }
}
