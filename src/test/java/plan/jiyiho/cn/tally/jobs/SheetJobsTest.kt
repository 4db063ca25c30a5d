/*
 * Drives the ledger's create-and-edit sheets end to end under Robolectric on a Chinese-locale
 * phone screen. Each test seeds the Store inside AppDriver.fresh, starts a new AppDriver, then
 * taps, types and reads on-screen labels, and finally checks the Store for what the sheet wrote.
 * Seeding happens before AppDriver() is built, so the activity starts over the seeded ledger.
 * expense() can also add rows after the app is running, and the open screen shows them. Accounts
 * come from acct with a default opening of 100,000 minor units (¥1,000.00), so most balance checks
 * are that figure moved by the amounts entered.
 */
package plan.jiyiho.cn.tally.jobs

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.tally.AppDriver
import plan.jiyiho.cn.tally.LocalServers
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.buildEqualInstallmentPlan
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store

/** Jobs 4-8 and 24-30: the sheets that create and edit the ledger, reached through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
class SheetJobsTest {
    @get:Rule val servers = LocalServers()

    /**
     * Builds an active account whose created and updated stamps are the same instant. The type
     * defaults to cash and the opening to 100,000 minor units, so credit cards pass their type and
     * a zero or negative opening explicitly.
     */
    private fun acct(id: String, name: String, type: String = "cash", opening: Long = 100_000L): Account {
        val now = System.currentTimeMillis()
        return Account(id, name, type, "CNY", opening, null, true, true, null, now, now)
    }

    /**
     * Counts nodes that accept SetText, which are the text fields on screen. Tests index fields
     * from the end with it, as fieldCount() - 1 for the last field and - 2 for the one before.
     */
    private fun AppDriver.fieldCount() = nodes().count { androidx.compose.ui.semantics.SemanticsActions.SetText in it.config }

    @Test
    fun addExpenseFromHomeQuickCard() {
        // Opening 100,000 less the 12.5 entered below gives the ¥987.50 checked at the end.
        AppDriver.fresh { assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金"))) }
        val app = AppDriver()
        app.see("记一笔")
        app.tap("支出")
        app.see("记下来")
        // Saving before any amount is entered is refused with 请输入金额, so the amount is checked
        // first.
        app.tap("记下来")
        app.see("请输入金额")
        // The keypad shows 12.5 as ¥12.50, always with two decimals.
        app.pad("12.5")
        app.see("¥12.50")
        app.type("午饭")
        app.tap("餐饮")
        app.tap("记下来")
        app.see("已记录支出")
        app.see("¥987.50")
        app.see("午饭")
    }

    @Test
    fun transferBetweenTwoAccounts() {
        AppDriver.fresh {
            assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金")))
            assertEquals(Mutation.Ok, Store.addAccount(acct("a-2", "银行卡")))
        }
        val app = AppDriver()
        app.tap("转账")
        app.see("来源账户")
        // Both accounts open at ¥1,000.00, so moving 100 from 现金 to 银行卡 leaves ¥900.00 and
        // ¥1,100.00.
        app.pad("100")
        app.tap("来源账户"); app.tap("现金")
        // Saving with only the source picked shows 请选择目标账户, so a transfer needs both ends before
        // it is written.
        app.tap("记下来")
        app.see("请选择目标账户")
        app.tap("目标账户"); app.tap("银行卡")
        app.tap("记下来")
        app.see("已记录转账")
        app.see("¥900.00")
        app.see("¥1,100.00")
    }

    @Test
    fun repaymentAndTheRepaymentReview() {
        AppDriver.fresh {
            assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金")))
            assertEquals(Mutation.Ok, Store.addAccount(acct("c-1", "信用卡", "credit", 0L)))
            val now = System.currentTimeMillis()
            val pay = Store.categories.first { it.type == "income" }.id
            // An income of 30,000 into the credit account is the row the home card then offers to
            // review as 可能是还款.
            assertEquals(Mutation.Ok, Store.addTransaction(Transaction("t-1", "income", 30_000L, now, pay, "c-1", null, null, "", "",
                emptyList(), null, null, "confirmed", now, now, null)))
        }
        val app = AppDriver()
        app.see("可能是还款")
        app.tap("去核对")
        app.tap("改成还款（1 笔）")
        app.see("已改成还款")
        // The review rewrites the stored row in place: the same id t-1 now has type repayment.
        assertEquals("repayment", Store.transactions.single { it.id == "t-1" }.type)

        app.tap("支出")
        app.tap("还款")
        app.see("还款账户（负债）")
        app.pad("50")
        app.tap("选择从哪个账户付款"); app.tap("现金")
        app.tap("记下来")
        app.see("已记录还款")
        // Two repayments from 现金 to 信用卡: the converted t-1 and the 50 just entered. The converted
        // row therefore also gained a0 现金 as its source and 信用卡 as its target.
        assertEquals(2, Store.transactions.count { it.type == "repayment" && it.from_account_id == "a-1" && it.to_account_id == "c-1" })
    }

    /**
     * Adds a confirmed expense dated now under the first expense category. runBlocking lets it run
     * from the plain test thread as well as inside fresh.
     */
    private fun expense(id: String, minor: Long, account: String, merchant: String) = runBlocking {
        val now = System.currentTimeMillis()
        val food = Store.categories.first { it.type == "expense" }.id
        assertEquals(Mutation.Ok, Store.addTransaction(Transaction(id, "expense", minor, now, food, account, null, null, merchant, "",
            emptyList(), null, null, "confirmed", now, now, null)))
    }

    @Test
    fun installmentPurchaseAndSettleOnePeriod() {
        AppDriver.fresh {
            assertEquals(Mutation.Ok, Store.addAccount(acct("c-1", "信用卡", "credit", 0L)))
            assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金")))
        }
        val app = AppDriver()
        app.tap("支出")
        // 1,200 on the credit card split into 3 periods; the stored purchase then carries a plan
        // of exactly 3 periods.
        app.pad("1200")
        app.tap("选择账户"); app.tap("信用卡")
        app.tap("餐饮")
        app.tap("设置分期")
        app.tap("3 期")
        app.tap("保存分期")
        app.see("共 3 期")
        app.tap("记下来")
        app.see("已记录支出")
        val purchase = Store.transactions.single { it.type == "expense" }
        assertEquals(3, purchase.installment!!.periods.size)

        // The list row is found by a partial label match, since its text holds more than 餐饮.
        app.tap("餐饮", exact = false)
        app.see("交易详情")
        app.tap("还这一期", exact = false)
        app.see("第 1 期已记为还款")
        // Settling period 1 from the detail sheet writes one repayment into the credit card.
        assertEquals(1, Store.transactions.count { it.type == "repayment" && it.to_account_id == "c-1" })
    }

    @Test
    fun installmentResplitAndCalibrateFromTheDetailSheet() {
        AppDriver.fresh {
            // The card opens at -30,000, and the 120,000 expense gets a 6-period plan before the
            // app starts.
            assertEquals(Mutation.Ok, Store.addAccount(acct("c-1", "信用卡", "credit", -30_000L)))
            assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金")))
            val now = System.currentTimeMillis()
            expense("t-1", 120_000L, "c-1", "电脑")
            assertEquals(Mutation.Ok, Store.setInstallmentPlan("t-1", buildEqualInstallmentPlan(120_000L, 0L, 6, now, now)))
        }
        val app = AppDriver()
        app.tap("电脑", exact = false)
        // Period 1 is repaid before the re-split is confirmed, so the re-split is refused and the
        // plan keeps its 6 periods.
        app.tap("再分期（第 1 期）")
        app.tap("还这一期", exact = false)
        app.see("第 1 期已记为还款")
        app.tap("确认再分期")
        app.see("这一期已经还过了，不能再分期")
        assertEquals(6, Store.transactions.single { it.id == "t-1" }.installment!!.periods.size)

        app.tap("再分期（第 2 期）")
        app.tap("3 期")
        app.tap("确认再分期")
        app.see("第 2 期已再分 3 期")
        val plan = Store.transactions.single { it.id == "t-1" }.installment!!
        // Period 2 re-split into 3 gives 6 - 1 + 3 = 8 periods with a positive amount. The count
        // skips any zero-amount period left where period 2 was.
        assertEquals(8, plan.periods.count { it.amount_minor > 0L })

        app.tap("按分期待还校准")
        app.see("已按分期待还校准")
        // Calibrating sets the card to -100,000, which is 120,000 less one sixth repaid. This
        // replaces what the -30,000 opening and the rows would add up to.
        assertEquals(-100_000L, Store.balanceOf("c-1"))
    }

    @Test
    fun detailSheetFavouriteEditDeleteUndo() {
        AppDriver.fresh {
            assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金")))
            // The dollar account is acct's account copied with USD, used only by the last check.
            assertEquals(Mutation.Ok, Store.addAccount(acct("a-2", "美元卡").copy(currency = "USD")))
        }
        // This row is added from the test thread after fresh and before the driver starts.
        expense("t-1", 2_500L, "a-1", "午饭")
        val app = AppDriver()
        app.tap("午饭")
        app.see("交易详情")
        app.tap("收藏")
        app.see("取消收藏")
        assertEquals(true, Store.transactions.single().favorite)

        app.tap("编辑")
        app.see("编辑记录")
        // ⌫⌫ erases two characters of the prefilled amount before 30 is typed. The saved amount is
        // 3,000 minor units, ¥30.00.
        app.pad("⌫⌫30")
        app.tap("保存修改")
        app.see("已更新支出")
        assertEquals(3_000L, Store.transactions.single().amount_minor)

        app.tap("午饭")
        app.tap("删除")
        app.see("删除这笔交易？")
        // The second 删除 is the confirm button of the dialog just shown.
        app.tap("删除")
        app.see("已删除")
        // Only live rows are counted, so the deleted row must drop out and 撤销 must bring it back.
        assertEquals(0, Store.transactions.count { it.live })
        app.tap("撤销")
        // The restore is awaited on the Store rather than asserted at once.
        app.waitFor("restored") { Store.transactions.count { it.live } == 1 }
        app.see("午饭")

        // A dollar account's expense shows in dollars in its detail.
        expense("t-2", 1_200L, "a-2", "咖啡")
        app.tap("咖啡")
        app.see("交易详情")
        // 12.00 in the USD account must not show as a yuan amount.
        assertFalse(app.has("¥12.00"))
    }

    @Test
    fun firstTransactionUnlocksAnAchievement() {
        AppDriver.fresh { assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金"))) }
        val app = AppDriver()
        app.tap("支出")
        app.pad("25")
        app.tap("餐饮")
        app.tap("记下来")
        app.see("已记录支出")
        // The achievement card lies below the first screen, hence the scroll. After the first
        // record, 1 of 15 is unlocked.
        app.scrollDown()
        app.tap("已解锁 1 / 15", exact = false)
        app.see("第一笔记录")
        app.see("解锁")
    }

    @Test
    fun addAndArchiveAnAccount() {
        AppDriver.fresh { assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金"))) }
        val app = AppDriver()
        app.tap("资产")
        app.tap("添加钱包 / 现金")
        app.see("添加账户")
        // Adding with an empty name is refused with 给账户起个名字吧.
        app.tap("添加")
        app.see("给账户起个名字吧")
        app.type("零钱包")
        app.tap("添加")
        app.waitFor("account added") { Store.accounts.any { it.name == "零钱包" } }
        // Two usable accounts now, the seeded 现金 and 零钱包. Archiving one then leaves 1 archived.
        app.see("2 个可用")
        app.tap("归档")
        // The acknowledgement has to be ticked before 确认归档 goes through.
        app.tap("我理解归档后它不再出现在记账选项里，也不再计入资产与净资产统计。")
        app.tap("确认归档")
        app.see("账户已归档")
        app.see("1 个已归档")
    }

    @Test
    fun calibrateABalance() {
        AppDriver.fresh { assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金"))) }
        val app = AppDriver()
        app.tap("资产")
        app.tap("现金")
        app.see("编辑账户")
        app.see("校准余额")
        // The calibrate field is the last text field on the sheet. 880 replaces the 1,000 opening
        // by adding one adjust row, and home then shows ¥880.00.
        app.type("880", app.fieldCount() - 1)
        app.tap("校准")
        app.see("余额已校准")
        assertEquals(1, Store.transactions.count { it.type == "adjust" && it.account_id == "a-1" })
        app.tap("首页")
        app.see("¥880.00")
    }

    /** A savings goal: 存入's quick ¥500 marks ¥500 of ¥8,000, and 撤回's 全部已攒 takes it all back. */
    @Test
    fun savingsGoalWithADeposit() {
        AppDriver.fresh { assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金"))) }
        val app = AppDriver()
        app.tap("资产")
        app.tap("攒钱")
        app.see("攒钱目标")
        app.tap("新建攒钱目标")
        app.type("旅行")
        // Field 1 is the target amount, after the name in field 0.
        app.type("8000", 1)
        app.tap("保存")
        app.waitFor("goal saved") { Store.savingsGoals.any { it.name == "旅行" } }
        app.see("¥0.00 / ¥8,000.00")
        app.tap("存入")
        app.tap("¥500")
        app.tap("存入")
        app.see("已存入「旅行」")
        // The ¥500 quick amount makes exactly one savings entry.
        assertEquals(1, Store.savingsEntries.size)
        app.see("¥500.00 / ¥8,000.00")
        app.tap("撤回")
        app.tap("全部已攒")
        app.tap("撤回")
        app.see("¥0.00 / ¥8,000.00")
    }

    @Test
    fun addACategoryAndApplyATemplate() {
        AppDriver.fresh { assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金"))) }
        val app = AppDriver()
        app.tap("设置")
        app.tap("分类")
        app.tap("新建分类")
        app.see("分类名称")
        // The category name is the second-last field and the tag name the last.
        app.type("宠物", app.fieldCount() - 2)
        // A tag made here shows as the new category's chip, and its name can't be taken twice.
        app.type("零食", app.fieldCount() - 1)
        app.see("暂无固定标签")
        app.tap("新建")
        // Waits for both the stored tag and the hint about no fixed tags going away.
        app.waitFor("the new tag's chip") { Store.tags.any { it.name == "零食" } && !app.has("暂无固定标签") }
        app.type("零食", app.fieldCount() - 1)
        app.tap("新建")
        // The same name again is refused, and only one 零食 tag exists.
        app.see("已有同名标签")
        assertEquals(1, Store.tags.count { it.name == "零食" })
        app.tap("添加分类")
        app.waitFor("category added") { Store.categories.any { it.name == "宠物" } }
        app.tap("我的模板")
        // Applying the general template adds its categories, 房租 among them.
        app.tap("通用常用分类", exact = false)
        app.tap("新增", exact = false)
        app.waitFor("template applied") { Store.categories.any { it.name == "房租" } }
    }

    /** A tag is created, renamed in its sheet, and deleted after the count of rows that carry it. */
    @Test
    fun aTagCreatedRenamedAndDeleted() {
        AppDriver.fresh { assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金"))) }
        val app = AppDriver()
        app.tap("设置")
        app.tap("分类")
        app.see("新标签名")
        app.type("出差", app.fieldCount() - 1)
        app.tap("添加")
        app.see("已新建标签「出差」")
        val tag = Store.tags.single { it.name == "出差" }
        expense("t-1", 5_000L, "a-1", "高铁")
        // The bill gets the tag straight through the Store, so the delete dialog has one bill to
        // count.
        runBlocking { Store.updateTransaction(Store.transactions.single().copy(tag_ids = listOf(tag.id))) }
        app.tap("出差")
        app.see("编辑标签")
        app.type("差旅", app.fieldCount() - 1)
        app.tap("保存")
        app.waitFor("renamed") { Store.tags.single { it.id == tag.id }.name == "差旅" }
        app.tap("差旅")
        app.tap("删除")
        // Before deleting, the dialog counts the users of the tag: one bill, no accounts, no
        // categories.
        app.see("1 笔账单、0 个账户、0 个分类用到它")
        app.tap("删除标签")
        // Deleting removes the tag and also strips its id from the bill that carried it.
        app.waitFor("deleted") { Store.tags.none { it.id == tag.id } && Store.transactions.single().tag_ids.isEmpty() }
    }

    @Test
    fun monthlyAndCategoryBudgets() {
        AppDriver.fresh { assertEquals(Mutation.Ok, Store.addAccount(acct("a-1", "现金"))) }
        val app = AppDriver()
        app.tap("设置")
        app.tap("账本")
        app.see("每月支出预算")
        // 3000 typed in field 0 is stored as 300,000 minor units.
        app.type("3000", 0)
        app.tap("保存")
        app.waitFor("budget saved") { Store.settings.monthly_budget_minor == 300_000L }
        app.see("分类预算")
        app.type("800", 1)
        app.tap("保存分类预算")
        // 800 typed in field 1 becomes the only category budget, 80,000 minor units.
        app.waitFor("category budget saved") { Store.settings.category_budgets.values.toList() == listOf(80_000L) }
    }
}
