package plan.jiyiho.cn.tally.jobs

import android.app.KeyguardManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.tally.AppDriver
import plan.jiyiho.cn.tally.LocalServers
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.AppLang
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.core.SettingsSearchHistory
import plan.jiyiho.cn.tally.core.StartPage
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.AppLock
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.TourTargets

/** Shell jobs through MainActivity: the tour, the lock, the five tabs and the settings pages. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
class ShellJobsTest {
    @get:Rule val servers = LocalServers()

    /** 现金 with a favourite lunch (expense) and a salary (income), both today. */
    private fun ledger() = AppDriver.fresh {
        val now = System.currentTimeMillis()
        val food = Store.categories.first { it.type == "expense" }.id
        val pay = Store.categories.first { it.type == "income" }.id
        assertEquals(Mutation.Ok, Store.addAccount(Account("a-1", "现金", "cash", "CNY", 100_000L, null, true, true, null, now, now)))
        assertEquals(Mutation.Ok, Store.addTransaction(Transaction("t-1", "expense", 2_500L, now, food, "a-1", null, null, "午饭", "",
            emptyList(), null, null, "confirmed", now, now, null, favorite = true)))
        assertEquals(Mutation.Ok, Store.addTransaction(Transaction("t-2", "income", 800_000L, now - 60_000, pay, "a-1", null, null, "工资", "",
            emptyList(), null, null, "confirmed", now, now, null)))
    }

    private fun AppDriver.count(label: String) = nodes().count { n -> n.labels().any { it == label } }

    /** A finger tap at the node holding [label] (for rows that open on a press gesture, not a click). */
    private fun AppDriver.press(label: String, pick: (List<SemanticsNode>) -> SemanticsNode = { it.last() }) {
        see(label)
        val box = pick(nodes().filter { n -> n.labels().any { it == label } }).boundsInWindow
        val x = box.center.x; val y = box.center.y
        val t = SystemClock.uptimeMillis()
        val root = activity.window.decorView
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        idle()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        waitFor("press on $label") { true }
    }

    /** An empty ledger starts with the three-step tour (step 2 spotlights the dock's 明细 tab); finishing it is remembered; Settings replays it over 首页. */
    @Test
    fun tourOnFirstStart() {
        AppDriver.fresh()
        TourTargets.transactions = Rect.Zero
        val app = AppDriver(tour = true)
        app.see("先点这里记一笔")
        app.tap("下一步"); app.see("每笔账都归在这里")
        var tab: SemanticsNode? = with(app) { nodes().last { n -> n.labels().any { it == "明细" } } }
        while (tab!!.config.getOrNull(SemanticsActions.OnClick) == null) tab = tab.parent
        assertEquals(tab.boundsInRoot, TourTargets.transactions)
        app.tap("下一步"); app.see("收支已经算好了")
        app.tap("知道了")
        app.waitFor("tour closed") { !app.has("收支已经算好了") }
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("tally_ui_state", 0).getBoolean("tour.done", false))
        app.tap("设置"); app.tap("关于"); app.tap("重看新手引导")
        app.see("先点这里记一笔")
        app.waitFor("tour over 首页") { !app.has("重看新手引导") && app.has("收支趋势") }
    }

    /** With the lock on, the ledger stays hidden until the system check passes, and locks again on leaving. */
    @Test
    fun appLockGuardsTheLedger() {
        ledger()
        val ctx = RuntimeEnvironment.getApplication()
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        ctx.getSharedPreferences("tally_app_lock", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
        AppLock.sessionUnlocked = false
        val app = AppDriver()
        app.see("应用已锁定")
        assertFalse(app.has("午饭"))
        // The lock asks the system at once: the biometric prompt, which passes.
        app.waitFor("the system prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.see("午饭")
        app.controller.pause().stop()
        app.controller.start().resume()
        app.see("应用已锁定")
    }

    /** The home tab shows the seeded ledger: summary, trend, recent rows and accounts. */
    @Test
    fun homeShowsTheLedger() {
        ledger()
        val app = AppDriver()
        app.see("午饭"); app.see("工资"); app.see("收支趋势")
        app.see("本月 · 结余"); app.see("+¥7,975.00"); app.see("¥8,975.00")
    }

    /** When the local database can't be opened, home and the list say so and why instead of loading for ever. */
    @Test
    fun unopenableDataShowsTheReason() {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.deleteDatabase("tally.db"); ctx.getDatabasePath("tally.db").mkdirs()
        val app = AppDriver()
        app.see("本地数据没能打开"); app.see(Store.error!!)
        app.tap("明细"); app.see("本地数据没能打开")
    }

    /** The transactions list, a type filter and favourites only narrow it; the top bar fits a narrow screen. */
    @Test
    fun transactionsFilterAndFavourites() {
        ledger()
        val app = AppDriver()
        app.tap("明细")
        app.see("工资")
        app.tap("收藏")
        app.waitFor("favourites only") { app.has("午饭") && !app.has("工资") }
        app.tap("收藏")
        app.see("工资")
        app.tap("筛选"); app.see("类型")
        app.tap("收入")
        app.waitFor("income only") { app.has("工资") && !app.has("午饭") }
        // On a narrow screen the top bar's three actions are wider than the room beside the margins.
        RuntimeEnvironment.setQualifiers("+w150dp")
        val narrow = AppDriver()
        narrow.tap("明细"); narrow.see("筛选")
    }

    /** The search lists only the rows matching every term. */
    @Test
    fun searchNarrowsTheList() {
        ledger()
        val app = AppDriver()
        app.tap("明细"); app.see("工资")
        app.tap("搜索账单")
        app.type("工资")
        // The list stays under the search: 工资 in the field, the list and the hits; 午饭 only in the list.
        app.waitFor("search hit") { app.count("工资") == 3 && app.count("午饭") == 1 }
        app.type("工资 餐饮")
        app.see("没有找到相关账单")
    }

    /** The calendar sub-tab shows the month's overview and the days with records. */
    @Test
    fun calendarShowsTheMonth() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"))
        try {
            ledger()
            // An October at least two months back: its last Sunday is 25 hours long in London.
            val now = Calendar.getInstance()
            val october = (now.clone() as Calendar).apply {
                add(Calendar.MONTH, -2)
                while (get(Calendar.MONTH) != Calendar.OCTOBER) add(Calendar.MONTH, -1)
            }
            val back = (now.get(Calendar.YEAR) - october.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - Calendar.OCTOBER
            val at = october.timeInMillis
            val food = Store.categories.first { it.type == "expense" }.id
            assertEquals(Mutation.Ok, runBlocking { Store.addTransaction(Transaction("t-3", "expense", 300L, at, food, "a-1", null, null, "", "",
                emptyList(), null, null, "confirmed", at, at, null)) })
            val app = AppDriver()
            app.tap("明细"); app.tap("日历")
            app.see("收支概览"); app.see("1 天有记录")
            app.tap("上一个月")
            app.waitFor("an empty month") { !app.has("天有记录") }
            repeat(back - 1) { app.tap("上一个月") }
            app.see("1 天有记录")
            // Each of October's 31 days has one cell.
            assertEquals(listOf(1, 1), listOf(app.count("25"), app.count("31")))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** The statistics tab shows the month's totals, the split and the trend. */
    @Test
    fun statisticsShowTheMonth() {
        ledger()
        val app = AppDriver()
        app.tap("统计")
        app.see("本月收支"); app.see("¥8,000.00")
        app.see("占支出 100%", )
    }

    /** Settings → 账本 sets the default currency and the day each month starts on. */
    @Test
    fun ledgerCurrencyAndMonthStart() {
        ledger()
        val app = AppDriver()
        app.tap("设置"); app.tap("账本")
        app.tap("人民币 CNY"); app.tap("美元 USD")
        app.waitFor("currency saved") { Store.settings.default_currency == "USD" }
        app.tap("每月 1 日"); app.tap("每月 10 日")
        app.waitFor("start day saved") { Store.settings.financial_period_settings.month_start_day == 10 }
    }

    /** The sample ledger shows its banner; the banner leads to settings, where clearing it removes it. */
    @Test
    fun sampleLedgerLoadsAndClears() {
        AppDriver.fresh { assertEquals(Mutation.Ok, Store.loadDemo()) }
        val app = AppDriver()
        app.see("当前是示例账本，用于预览整体效果。")
        app.tap("清除示例")
        app.tap("数据"); app.tap("清除数据")
        app.tap("示例数据"); app.tap("我明白清除后无法撤销"); app.tap("清除所选")
        app.waitFor("sample cleared") { Store.settings.demo_seeded_at == null }
        app.tap("首页")
        app.waitFor("banner gone") { !app.has("当前是示例账本，用于预览整体效果。") }
    }

    /** Settings → 外观 sets the dark theme and another colour theme. */
    @Test
    fun themeAndColourTheme() {
        ledger()
        val app = AppDriver()
        app.tap("设置"); app.tap("外观")
        app.tap("深色")
        app.waitFor("dark saved") { Store.settings.theme == "dark" }
        app.tap("谷歌蓝")
        app.waitFor("colour theme saved") { Store.settings.color_theme == "google" }
    }

    /** Choosing 繁體 or English in Settings → 外观 turns the settings rows, the tabs and the home cards. */
    @Test
    fun languageSwitchesTheTabs() {
        ledger()
        val app = AppDriver()
        try {
            app.tap("设置"); app.tap("外观")
            app.tap("跟随系统")
            app.tap("繁體中文"); app.see("色彩主題")
            app.tap("繁體中文")
            app.tap("English")
            app.see("Transactions"); app.see("Analytics"); app.see("Color theme")
            app.tap("Home"); app.see("Income & expense trend")
        } finally {
            AppLanguage.select(RuntimeEnvironment.getApplication(), AppLang.SYSTEM)
        }
    }

    /** The start page applies on the next start. */
    @Test
    fun startPageAppliesOnNextStart() {
        ledger()
        val app = AppDriver()
        app.tap("设置"); app.tap("外观")
        // The start-page choice sits on the page, before the tab bar.
        app.press("统计", { it.first() })
        app.waitFor("start page saved") { StartPage.selectedKey == "analytics" }
        val again = AppDriver()
        again.see("本月收支")
    }

    /** The eye on the home summary masks amounts; the scope setting decides where. */
    @Test
    fun privacyModeHidesAmounts() {
        ledger()
        val app = AppDriver()
        app.see("+¥7,975.00")
        app.tap("隐藏金额")
        app.waitFor("amounts hidden") { Privacy.enabled && !app.has("+¥7,975.00") }
    }

    /** The settings search finds a setting, opens its page and keeps the query in its history. */
    @Test
    fun settingsSearchWithHistory() {
        ledger()
        val app = AppDriver()
        app.tap("设置"); app.tap("搜索设置")
        app.type("币种")
        app.see("找到 1 项设置")
        app.tap("默认币种")
        app.see("默认货币")
        app.tap("搜索设置"); app.type("")
        assertEquals(1, app.count("币种"))
        app.tap("清除"); app.see("清除搜索记录？"); app.tap("清除")
        app.waitFor("history cleared") { !app.has("清除搜索记录？") && !app.has("币种") }
        assertTrue(SettingsSearchHistory.entries.isEmpty())
    }
}
