/*
 * Drives the app's shared Store against a real SQLite database. It covers adding, editing,
 * soft-deleting and restoring rows with balances checked after each step, refusing invalid input,
 * transfers, and archiving then deleting accounts. It also imports a generated bill spreadsheet
 * and undoes it, and clears data by selection. Each test starts from an empty database and a
 * freshly initialized store that must report READY. Helpers build accounts and rows at a fixed
 * timestamp. The spreadsheet is built in memory as a small xlsx zip, so the importer is given a
 * file laid out like a real export.
 */
package plan.jiyiho.cn.tally.data

import android.app.Application
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.BillImporter
import plan.jiyiho.cn.tally.core.ClearSelection
import plan.jiyiho.cn.tally.core.Demo
import plan.jiyiho.cn.tally.core.ImportParseResult
import plan.jiyiho.cn.tally.core.ImportSource
import plan.jiyiho.cn.tally.core.Transaction

/** The ledger's jobs through Store as the app joins it, on a real SQLite database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoreTest {

    @Before fun open() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        // Removing the file before init means no rows survive from another test, since Store is
        // one shared object.
        ctx.deleteDatabase("tally.db")
        Store.init(ctx)
        // Store.error serves as the failure message if the store did not open.
        assertEquals(Store.error, StoreStatus.READY, Store.status)
    }

    @Test
    fun transactionAddEditSoftDeleteRestore() = runBlocking {
        account("a-1", 10_000L)
        assertEquals(Mutation.Ok, Store.addTransaction(txn("t-1", "expense", 1_200L, account = "a-1")))
        // The 10_000 opening balance minus 1_200 gives 8_800.
        assertEquals(8_800L, Store.balanceOf("a-1"))

        // Changing the amount to 2_000 recomputes the balance from the opening: 10_000 − 2_000 =
        // 8_000, not 8_800 − 2_000.
        assertEquals(Mutation.Ok, Store.updateTransaction(Store.transactions.single().copy(amount_minor = 2_000L)))
        assertEquals(8_000L, Store.balanceOf("a-1"))

        // Soft delete keeps the row but marks it not live, so the balance goes back to the opening
        // 10_000.
        Store.deleteTransaction("t-1")
        assertFalse(Store.transactions.single().live)
        assertEquals(10_000L, Store.balanceOf("a-1"))

        // Restoring makes the row live again, so its 2_000 counts once more.
        Store.restoreTransaction("t-1")
        assertTrue(Store.transactions.single().live)
        assertEquals(8_000L, Store.balanceOf("a-1"))
    }

    @Test
    fun invalidTransactionIsRefusedAndNothingIsStored() = runBlocking {
        account("a-1", 0L)
        // An amount of 0 fails validation on the amount field.
        val m = Store.addTransaction(txn("t-1", "expense", 0L, account = "a-1"))
        assertTrue(m is Mutation.Failed && m.field == "amount")
        assertTrue(Store.transactions.isEmpty())
    }

    @Test
    fun transferMovesBothBalances() = runBlocking {
        account("a-1", 10_000L)
        account("a-2", 500L)
        // A transfer has no category and names a source and a target account instead of a single
        // one.
        val transfer = txn("t-1", "transfer", 3_000L, category = null).copy(from_account_id = "a-1", to_account_id = "a-2")
        assertEquals(Mutation.Ok, Store.addTransaction(transfer))
        // a-1 loses 3_000 (10_000 → 7_000) and a-2 gains it (500 → 3_500).
        assertEquals(7_000L, Store.balanceOf("a-1"))
        assertEquals(3_500L, Store.balanceOf("a-2"))
    }

    @Test
    fun archiveThenHardDeleteAccountWithItsTransactions() = runBlocking {
        account("a-1", 10_000L)
        Store.addTransaction(txn("t-1", "expense", 1_200L, account = "a-1"))
        // Deleting an account that is not archived is refused even with cascade, so archiving has
        // to come first.
        assertTrue(Store.deleteAccount("a-1", cascadeTransactions = true) is Mutation.Failed)

        Store.archiveAccount("a-1", true)
        assertTrue(Store.accounts.single().archived)
        // The impact reports the one transaction still attached to the account.
        val impact = Store.deletionImpact("a-1")
        assertEquals(1, impact.attachedCount)
        // Without cascade, an account that still has attached rows is refused.
        assertTrue(Store.deleteAccount("a-1", cascadeTransactions = false) is Mutation.Failed)

        assertEquals(Mutation.Ok, Store.deleteAccount("a-1", cascadeTransactions = true))
        assertTrue(Store.accounts.isEmpty())
        assertTrue(Store.transactions.isEmpty())
    }

    @Test
    fun importWeChatXlsxThenUndoTheBatch() = runBlocking {
        val parsed = BillImporter.parse(wechatXlsx().inputStream())
        assertTrue(parsed.toString(), parsed is ImportParseResult.Ok)
        val bill = (parsed as ImportParseResult.Ok).bill
        assertEquals(ImportSource.WECHAT, bill.source)
        // ¥12.50 and ¥100.00 become 1_250 and 10_000 minor units. The refunded row is skipped and
        // the repeated order number counts as a duplicate, which leaves two rows.
        assertEquals(listOf(1_250L, 10_000L), bill.rows.map { it.amount_minor })
        assertEquals(listOf("expense", "income"), bill.rows.map { it.type })
        assertEquals(1, bill.skipped_count)
        assertEquals(1, bill.duplicate_count)
        // Two payment methods are found across the two kept rows.
        assertEquals(setOf("零钱", "微信支付"), bill.methods.map { it.name }.toSet())

        // No method is mapped to an account and the store starts with none, yet two accounts exist
        // after the import.
        val m = Store.importBill(
            bill.rows, accountByMethod = emptyMap(),
            categoryIdByType = mapOf("expense" to "cat_food", "income" to "cat_other_income"),
            batchName = "微信账单",
        )
        assertEquals(Mutation.Ok, m)
        assertEquals(2, Store.transactions.size)
        assertEquals(2, Store.accounts.size)
        // The same file again: every row is already imported.
        assertTrue(Store.importBill(bill.rows, emptyMap(), mapOf("expense" to "cat_food", "income" to "cat_other_income"), "again") is Mutation.Failed)

        // The import was recorded as one batch, and deleting it removes the rows it added.
        val batch = Store.importBatchSummaries().single()
        assertEquals(Mutation.Ok, Store.deleteImportBatch(batch.batch_id))
        assertTrue(Store.transactions.isEmpty())
    }

    @Test
    fun clearSelectedTransactionsKeepsAccounts() = runBlocking {
        account("a-1", 10_000L)
        Store.addTransaction(txn("t-1", "expense", 1_200L, account = "a-1"))
        // An empty selection clears nothing and is refused.
        assertTrue(Store.clearSelected(ClearSelection()) is Mutation.Failed)

        assertEquals(Mutation.Ok, Store.clearSelected(ClearSelection(transactions = true)))
        assertTrue(Store.transactions.isEmpty())
        assertEquals(listOf("a-1"), Store.accounts.map { it.id })
    }

    @Test
    fun loadDemoThenClearItKeepsOwnData() = runBlocking {
        assertEquals(Mutation.Ok, Store.loadDemo())
        // Demo data is recognised by its ids, and the seeding is marked by demo_seeded_at in
        // settings.
        assertTrue(Store.accounts.isNotEmpty() && Store.accounts.all { Demo.isDemoId(it.id) })
        assertTrue(Store.transactions.isNotEmpty())
        assertNotNull(Store.settings.demo_seeded_at)
        // An account of the user's own, added after the demo, must survive clearing it.
        account("mine", 100L)

        assertEquals(Mutation.Ok, Store.clearSelected(ClearSelection(demo = true)))
        assertEquals(listOf("mine"), Store.accounts.map { it.id })
        assertTrue(Store.transactions.isEmpty())
        // Clearing the demo also resets the seed mark.
        assertNull(Store.settings.demo_seeded_at)
    }

    /**
     * Fails the test with the mutation's text if the account is not accepted.
     */
    private suspend fun account(id: String, opening: Long) {
        val m = Store.addAccount(Account(id, "账户$id", "cash", "CNY", opening, null, true, true, null, NOW, NOW))
        assertEquals(m.toString(), Mutation.Ok, m)
    }

    /**
     * Every row uses the NOW timestamp and, unless told otherwise, the food category with no
     * account.
     */
    private fun txn(id: String, type: String, amount: Long, account: String? = null, category: String? = "cat_food") =
        Transaction(id, type, amount, NOW, category, account, null, null, "便利店", "", emptyList(), null, null, "confirmed", NOW, NOW, null)

    /** A WeChat Pay export: title rows, the header, two good rows, a refunded row and a repeated order number. */
    private fun wechatXlsx(): ByteArray {
        // Rows 0–1 are titles and row 2 is the header; rows 3–4 are kept, row 5 is refunded and
        // row 6 repeats row 3.
        val rows = listOf(
            listOf("微信支付账单明细"),
            listOf("微信昵称：[测试]"),
            listOf("交易时间", "交易类型", "交易对方", "商品", "收/支", "金额(元)", "支付方式", "当前状态", "交易单号", "商户单号", "备注"),
            listOf("2024-05-01 12:30:00", "商户消费", "全家便利店", "饭团", "支出", "¥12.50", "零钱", "支付成功", "4200001", "m1", "/"),
            listOf("2024-05-02 09:00:00", "转账", "张三", "/", "收入", "¥100.00", "/", "已收钱", "4200002", "/", "/"),
            listOf("2024-05-03 18:00:00", "商户消费", "某店", "退掉的东西", "支出", "¥5.00", "零钱", "已全额退款", "4200003", "m3", "/"),
            listOf("2024-05-01 12:30:00", "商户消费", "全家便利店", "饭团", "支出", "¥12.50", "零钱", "支付成功", "4200001", "m1", "/"),
        )
        // Each distinct text is stored once, and cells refer to it by its index in this list.
        val shared = rows.flatten().distinct()
        // & is escaped first so the & of &lt; is not escaped a second time.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        val sheet = buildString {
            append("<worksheet><sheetData>")
            rows.forEachIndexed { r, row ->
                append("<row r=\"${r + 1}\">")
                // Column letters are 'A' plus the index, which covers these 11 columns (A to K);
                // row numbers start at 1.
                row.forEachIndexed { c, v -> append("<c r=\"${'A' + c}${r + 1}\" t=\"s\"><v>${shared.indexOf(v)}</v></c>") }
                append("</row>")
            }
            append("</sheetData></worksheet>")
        }
        val strings = shared.joinToString("", "<sst>", "</sst>") { "<si><t>${esc(it)}</t></si>" }
        val out = ByteArrayOutputStream()
        // The archive holds only two entries: the sheet and the shared strings.
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml")); zip.write(sheet.toByteArray()); zip.closeEntry()
            zip.putNextEntry(ZipEntry("xl/sharedStrings.xml")); zip.write(strings.toByteArray()); zip.closeEntry()
        }
        return out.toByteArray()
    }

    /**
     * A fixed time so the rows do not depend on the clock.
     */
    private companion object { const val NOW = 1_760_000_000_000L }
}
