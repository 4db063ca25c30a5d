/*
 * Switch handler that passes each new checked value straight to InstallmentReminderSetting.set
 * with the held context.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import plan.jiyiho.cn.tally.core.InstallmentReminderSetting

internal class InstallmentReminderToggle(
    private val context: Context,
) : (Boolean) -> Unit {
    override operator fun invoke(it: Boolean) {
        InstallmentReminderSetting.set(context, it)
    }
}
