/*
 * Drives auto entry the way the system would, without an activity. Notifications go in through
 * TallyNotificationListener.onNotificationPosted and window events through
 * TallyAccessibilityService, and the tests read what lands in AutoLog.traces and AutoEntry.drafts.
 * reset runs before each test and leaves AutoEntry and AutoLog empty, in simplified Chinese,
 * switched on, with screen reading off. Traces become drafts through toDraft and restore or
 * restoreMany. A draft leaves the queue by consume, which marks its trace confirmed, or by
 * removeMany, which marks its traces ignored.
 */
package plan.jiyiho.cn.tally.notify

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.Manifest
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.AppLang
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.data.StoreStatus

/** Auto entry as the system drives it: posted notifications through the listener, then the draft queue and its log. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoEntryTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * init runs before the clears and switches, and the language is fixed because the keep-alive
     * test shows that auto entry follows it.
     */
    @Before fun reset() {
        AutoEntry.init(ctx)
        AutoEntry.clear(ctx)
        AutoLog.clear(ctx)
        AppLanguage.select(ctx, AppLang.ZH_CN)
        AutoEntry.setEnabled(ctx, true)
        AutoEntry.setScreenEnabled(ctx, false)
    }

    private fun post(pkg: String, id: Int, title: String, text: String) {
        // Each post uses a fresh listener service and a notification that carries only a title and
        // a text.
        val listener = Robolectric.setupService(TallyNotificationListener::class.java)
        val n = Notification.Builder(ctx, "c").setContentTitle(title).setContentText(text).build()
        val now = System.currentTimeMillis()
        // The package serves as both package and op package, with uid 1000, the current user and
        // post time now.
        listener.onNotificationPosted(StatusBarNotification(pkg, pkg, id, null, 1000, 0, n, Process.myUserHandle(), null, now))
    }

    @Test
    fun postedPaymentNotificationReachesTheLogButTheBlankedParserMakesNoDraft() {
        post("com.eg.android.AlipayGphone", 1, "支付宝", "你已成功付款25.00元")
        post("com.tencent.mm", 2, "张三", "晚上一起吃饭吗")
        // The chat message is no bill and stays out of the log; the payment is logged, but the parser's
        // blanked patterns fail, so it is kept as unrecognised instead of becoming a draft.
        val trace = AutoLog.traces.single()
        assertEquals("com.eg.android.AlipayGphone", trace.packageName)
        assertEquals("支付宝", trace.appLabel)
        assertEquals("skipped" to "error", trace.status to trace.reason)
        assertTrue(AutoEntry.drafts.isEmpty())

        // Switched off, nothing is read at all.
        AutoEntry.setEnabled(ctx, false)
        post("com.eg.android.AlipayGphone", 3, "支付宝", "你已成功付款30.00元")
        // With auto entry off, the third post adds no trace, and the log still holds one.
        assertEquals(1, AutoLog.traces.size)
    }

    @Test
    fun confirmingADraftWritesATransactionAndConsumesIt() = runBlocking {
        // Deleting the database gives Store.init an empty ledger, which must report READY.
        ctx.deleteDatabase("tally.db")
        Store.init(ctx)
        assertEquals(StoreStatus.READY, Store.status)
        post("com.eg.android.AlipayGphone", 1, "支付宝", "你已成功付款25.00元")
        // 「这其实是账单」: the trace becomes a draft, then the entry sheet saves it.
        val draft = AutoLog.traces.single().toDraft().copy(amountMinor = 2_500L)
        AutoEntry.restore(ctx, draft)
        assertEquals(listOf(draft.id), AutoEntry.drafts.map { it.id })
        val now = System.currentTimeMillis()
        assertEquals(Mutation.Ok, Store.addAccount(Account("a-1", "现金", "cash", "CNY", 10_000L, null, true, true, null, now, now)))
        // No account name matches the app, so the draft falls back to the default account.
        AutoEntry.setDefaultAccount(ctx, "a-1")
        val accountId = AutoEntry.accountIdFor(draft)
        assertEquals("a-1", accountId)
        val tx = Transaction(Store.newId(), draft.type, draft.amountMinor, now, "cat_food", accountId, null, null, draft.merchant, "", emptyList(), null, null, "confirmed", now, now, null)
        assertEquals(Mutation.Ok, Store.addTransaction(tx))
        AutoEntry.consume(ctx, draft)

        // 10,000 opening less the 2,500 draft leaves 7,500. The draft has left the queue and its
        // trace reads confirmed.
        assertEquals(7_500L, Store.balanceOf("a-1"))
        assertTrue(AutoEntry.drafts.isEmpty())
        assertEquals("confirmed", AutoLog.traces.single().status)
    }

    @Test
    fun ignoringABatchAndUndoingIt() {
        post("com.eg.android.AlipayGphone", 1, "支付宝", "你已成功付款25.00元")
        post("com.eg.android.AlipayGphone", 2, "支付宝", "你已成功付款8.00元")
        // Both logged traces become drafts in one batch.
        val batch = AutoLog.traces.map { it.toDraft() }
        AutoEntry.restoreMany(ctx, batch)
        assertEquals(2, AutoEntry.drafts.size)

        AutoEntry.removeMany(ctx, batch)
        assertTrue(AutoEntry.drafts.isEmpty())
        // Removing the batch marks both traces ignored. Restoring it puts the same draft ids back
        // and turns both traces back to draft.
        assertEquals(listOf("ignored", "ignored"), AutoLog.traces.map { it.status })

        AutoEntry.restoreMany(ctx, batch)
        assertEquals(batch.map { it.id }.toSet(), AutoEntry.drafts.map { it.id }.toSet())
        assertEquals(listOf("draft", "draft"), AutoLog.traces.map { it.status })
    }

    @Test
    fun keepAliveNotificationOpensTheAppAndGoesWithTheLanguage() {
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        AutoEntry.ensureKeepAlive(ctx)
        val n = nm.allNotifications.single()
        // The keep-alive notification is ongoing, and its tap intent opens MainActivity with the
        // tally.auto_entry.open extra set.
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("plan.jiyiho.cn.tally.MainActivity", open.component?.className)
        assertTrue(open.getBooleanExtra("tally.auto_entry.open", false))

        AppLanguage.select(ctx, AppLang.EN)
        AutoEntry.ensureKeepAlive(ctx)
        // After the switch to English, the same call leaves no notification posted.
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun screenReadingServiceHandsPaymentPagesToTheSameParser() {
        val cn = ComponentName(ctx, TallyAccessibilityService::class.java)
        // The service must require BIND_ACCESSIBILITY_SERVICE. Listing it in the enabled-services
        // setting and calling refresh sets screenGranted.
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, ctx.packageManager.getServiceInfo(cn, 0).permission)
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, cn.flattenToString())
        AutoEntry.refresh(ctx)
        assertTrue(AutoEntry.screenGranted)

        val service = Robolectric.setupService(TallyAccessibilityService::class.java)
        fun show(text: String) {
            // show puts one root node with that text in the active window and fires a window-state
            // change from the payment app's package.
            shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { this.text = text })
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = "com.eg.android.AlipayGphone"
            })
        }
        show("支付成功 ¥25.00")
        assertTrue(AutoLog.traces.isEmpty()) // screen reading is off until the user turns it on
        AutoEntry.setScreenEnabled(ctx, true)
        // With screen reading on, the payment page yields one trace with source screen and reason
        // error, like the notification path. The menu page yields none.
        show("支付成功 ¥25.00")
        show("我的 设置 帮助")
        assertEquals(listOf("screen" to "error"), AutoLog.traces.map { it.source to it.reason })
    }
}

