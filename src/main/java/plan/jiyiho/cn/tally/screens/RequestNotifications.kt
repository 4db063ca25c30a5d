/*
 * Callback that chooses between a runtime notification-permission request and the notification
 * settings screen, based on AutoEntry's check.
 */
package plan.jiyiho.cn.tally.screens

import android.app.Activity
import android.content.Context

import plan.jiyiho.cn.tally.notify.AutoEntry

internal class RequestNotifications(
    private val context: Context,
    private val activity: Activity?,
) : () -> Unit {
    override fun invoke() {
        if (AutoEntry.needsRuntimeNotificationPermission(context)) {
            // With a null activity this branch does nothing, and it does not fall back to
            // settings.
            activity?.let(AutoEntry::requestNotificationPermission)
        } else {
            // When no runtime permission is needed, the user is sent to notification settings
            // instead.
            AutoEntry.openNotificationSettings(context)
        }
    }
}
