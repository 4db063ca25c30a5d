/*
 * Boolean callback that passes the enabled flag, with the held context, to AutoLog.setEnabled.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import plan.jiyiho.cn.tally.notify.AutoLog

internal class SetAutoLogEnabled(
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        AutoLog.setEnabled(context, enabled)
    }
}
