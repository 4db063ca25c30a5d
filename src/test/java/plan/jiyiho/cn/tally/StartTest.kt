/*
 * Seeds a fresh ledger with one cash account and a 25.00 lunch expense, then drives the app as a
 * user would. It taps each of the five bottom tabs by its label, checks that the home tab lists
 * the lunch, and saves one screenshot per tab. The qualifiers fix a Chinese locale on a 411 by 891
 * dp xxhdpi screen, so the labels tapped must be the Chinese ones.
 */
package plan.jiyiho.cn.tally

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store

/** The start: MainActivity with the real Store on a phone-sized screen, the five tabs walked, one screenshot each. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
class StartTest {
    @get:Rule val servers = LocalServers()

    @Test
    fun startsAndWalksTheFiveTabs() {
        AppDriver.fresh {
            val now = System.currentTimeMillis()
            // The expense goes under whichever expense category comes first in the store, so the
            // test needs no fixed category id.
            val food = Store.categories.first { it.type == "expense" }.id
            assertEquals(Mutation.Ok, Store.addAccount(Account("a-1", "现金", "cash", "CNY", 100_000L, null, true, true, null, now, now)))
            assertEquals(Mutation.Ok, Store.addTransaction(Transaction("t-1", "expense", 2_500L, now, food, "a-1", null, null, "午饭", "",
                emptyList(), null, null, "confirmed", now, now, null)))
        }
        val app = AppDriver()
        val shots = listOf("首页", "明细", "统计", "资产", "设置").mapIndexed { i, tab ->
            app.tap(tab)
            // Only the home tab is checked for the seeded note text; the other tabs are just
            // captured.
            if (i == 0) app.see("午饭")
            app.shot("tab-${i + 1}")
        }
        // The absolute paths are printed so the screenshots can be found after the run.
        shots.forEach { println("SCREENSHOT ${it.absolutePath}") }
    }
}
