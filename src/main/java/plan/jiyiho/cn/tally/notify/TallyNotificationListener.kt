/*
 * Feeds posted status bar notifications to AutoEntry, initializing it with the application context
 * before each hand-off. On connect it also marks AutoEntry connected and replays every active
 * notification with the extra flag set to true. Disconnect and destroy clear the process-wide
 * connected flag and tell AutoEntry, but only a system disconnect schedules rebind requests on a
 * main-looper handler.
 */
package plan.jiyiho.cn.tally.notify

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

class TallyNotificationListener : NotificationListenerService() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onListenerConnected() {
        super.onListenerConnected()
        connected = true
        val ctx = applicationContext
        AutoEntry.init(ctx)
        AutoEntry.markConnected(ctx)
        // On connect, backfill notifications that are already active.
        try {
            // Each replayed notification runs in its own runCatching, so one failing entry neither
            // stops the loop nor reaches the outer catch, which only guards fetching the list.
            activeNotifications?.forEach { sbn ->
                runCatching { AutoEntry.onPosted(ctx, sbn, true) }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "backfill notifications failed", t)
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        connected = false
        AutoEntry.markDisconnected()
        // Disconnected by the system; ask for a rebind.
        scheduleRebind()
    }

    override fun onDestroy() {
        // Cancels pending rebind callbacks so they cannot fire after the service is gone.
        handler.removeCallbacksAndMessages(null)
        connected = false
        AutoEntry.markDisconnected()
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        val ctx = applicationContext
        AutoEntry.init(ctx)
        runCatching { AutoEntry.onPosted(ctx, sbn) }
            .onFailure { Log.w(TAG, "auto entry failed", it) }
    }

    private fun scheduleRebind() {
        // Two rebind attempts, at 1.5 s and 8 s; any failure is silently discarded.
        handler.postDelayed({
            runCatching { AutoEntry.requestRebind(applicationContext) }
        }, 1500L)
        handler.postDelayed({
            runCatching { AutoEntry.requestRebind(applicationContext) }
        }, 8000L)
    }

    companion object {
        private const val TAG = "TallyAutoEntry"

        /** Process-local: true while the listener is connected. */
        @Volatile
        var connected: Boolean = false
            private set
    }
}
