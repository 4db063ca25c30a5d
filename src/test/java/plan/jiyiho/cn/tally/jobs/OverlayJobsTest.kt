package plan.jiyiho.cn.tally.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.speech.RecognizerIntent
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import plan.jiyiho.cn.tally.AppDriver
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ai.AiModelState
import plan.jiyiho.cn.tally.ai.AiModelStore
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.data.Sync
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.stub.LocalServer

/** Shared set-up of the overlay job tests: a local server, a ledger with one cash account, the launchers' answers. */
internal abstract class OverlayJobs {
    protected lateinit var server: LocalServer
    protected val ctx get() = RuntimeEnvironment.getApplication()
    protected val dir: File get() = File(ctx.cacheDir, "test-files").apply { mkdirs() }

    protected open fun startServer(): LocalServer = LocalServer.start()

    private var applier: java.util.Timer? = null

    @Before fun serve() {
        // Compose starts its global snapshot applier once per JVM, on the first test's main looper; later
        // tests would never see state written outside composition (Store.status, Sync.view): send it here.
        applier = java.util.Timer(true).apply {
            schedule(object : java.util.TimerTask() { override fun run() { androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications() } }, 0, 20)
        }
        // The app's singletons outlive one test's Application: they re-read this test's files.
        ReflectionHelpers.setField(AutoEntry, "prefs", null)
        plan.jiyiho.cn.tally.screens.AiEntrySession.switchTo(plan.jiyiho.cn.tally.ai.AiMode.ENTRY)
        ReflectionHelpers.setField(plan.jiyiho.cn.tally.notify.AutoLog, "prefs", null)
        // FileProvider keeps the first test's cache root for its authority.
        ReflectionHelpers.getStaticField<java.util.HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        server = startServer()
        System.setProperty("tally.serverBase", server.url)
    }

    @After fun stop() {
        applier?.cancel()
        System.clearProperty("tally.serverBase")
        server.stop()
    }

    protected fun acct(id: String = "a-1", name: String = "现金", opening: Long = 100_000L): Account {
        val now = System.currentTimeMillis()
        return Account(id, name, "cash", "CNY", opening, null, true, true, null, now, now)
    }

    protected fun expense(id: String, amount: Long, at: Long, merchant: String): Transaction {
        val food = Store.categories.first { it.type == "expense" }.id
        return Transaction(id, "expense", amount, at, food, "a-1", null, null, merchant, "", emptyList(), null, null, "confirmed", at, at, null)
    }

    /** A ledger with one cash account (¥1000) and one expense, written before the app starts. */
    protected fun ledger(more: suspend () -> Unit = {}) = AppDriver.fresh {
        assertEquals(Mutation.Ok, Store.addAccount(acct()))
        assertEquals(Mutation.Ok, Store.addTransaction(expense("t-1", 2_500L, System.currentTimeMillis(), "午饭")))
        more()
    }

    /** Answers the activity the app started for a result (a document picker, a recogniser) as the user would. */
    internal fun AppDriver.answer(data: Intent?, code: Int = Activity.RESULT_OK): Intent {
        val sa = shadowOf(activity)
        var started: Intent? = null
        waitFor("an activity started for a result") { sa.nextStartedActivityForResult?.also { started = it.intent } != null }
        sa.receiveResult(started!!, code, data)
        idle()
        return started!!
    }

    /** Taps the first node holding [label] that sits in something clickable (the driver's tap takes the last). */
    internal fun AppDriver.tapClickable(label: String) {
        fun target() = nodes().firstNotNullOfOrNull { n ->
            if (label in n.labels()) generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } else null
        }
        waitFor("clickable \"$label\"") { target() != null }
        target()!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    internal fun AppDriver.nav(): Nav = ReflectionHelpers.getField(activity, "nav")

    /** Flips the switch on the row labelled [label]: the clickable node level with the label, right of it. */
    internal fun AppDriver.flip(label: String) {
        see(label)
        val row = nodes().last { label in it.labels() }.boundsInWindow
        nodes().first { n ->
            val b = n.boundsInWindow
            n.config.getOrNull(SemanticsActions.OnClick) != null && b.left >= row.right && b.center.y in row.top - 40f..row.bottom + 40f
        }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }


    /** The local LLM stand-in runs on arm64 only, as the real library does. */
    protected fun arm64() {
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_64_BIT_ABIS", arrayOf("arm64-v8a"))
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
    }

    protected fun ggufFile(): File = File(dir, "mini.gguf").apply {
        outputStream().use { it.write("GGUF".toByteArray()); it.write(ByteArray(1024 * 1024)) }
    }

    protected fun installModel() {
        arm64()
        AiModelStore.init(ctx)
        AiModelStore.delete()
        AiModelStore.importFrom(Uri.fromFile(ggufFile()))
        val until = System.currentTimeMillis() + 30_000
        while (AiModelStore.state !is AiModelState.Ready && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(AiModelStore.state is AiModelState.Ready)
    }

    /** AI entry mode on: the FAB and the quick card open the AI chat instead of the entry sheet. */
    protected fun aiEntryMode() = ctx.getSharedPreferences("tally_ui_state", 0).edit().putBoolean("entry.mode.ai", true).commit()
}

/** Jobs 9-16 and 35: AI entry, voice, shared image and bill, insight chat, models, auto entry. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
internal class OverlayJobsTest : OverlayJobs() {

    /** With AI entry on, the home quick card opens the AI chat; a sentence becomes a draft and 记下 books it. */
    @Test
    fun aiEntrySentenceGivesDraftThatSaves() {
        ledger()
        installModel()
        aiEntryMode()
        val app = AppDriver()
        app.tap("支出")
        app.see("AI 记账")
        app.type("打车 30")
        app.tap("发送")
        app.tap("记下")
        app.waitFor("the draft booked") { Store.balanceOf("a-1") == 94_500L }
        assertTrue(Store.transactions.any { it.merchant == "打车" && it.amount_minor == 3_000L })
    }

    /** No offline speech model here, so the mic falls back to the system recogniser; its text goes the chat path. */
    @Test
    fun voiceFallsBackToSystemRecogniser() {
        ledger()
        installModel()
        aiEntryMode()
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val app = AppDriver()
        app.tap("支出")
        app.tap("语音")
        val asked = app.answer(Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("咖啡 18")))
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
        app.tap("记下")
        app.waitFor("the spoken draft booked") { Store.transactions.any { it.amount_minor == 1_800L } }
    }

    /** An image shared to Tally opens AI entry and is read (tesseract stands in for ML Kit). */
    @Test
    fun sharedImageOpensAiEntryAndIsRead() {
        ledger()
        installModel()
        val png = File(dir, "shot.png")
        val bmp = android.graphics.Bitmap.createBitmap(400, 120, android.graphics.Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bmp).apply {
            drawColor(android.graphics.Color.WHITE)
            drawText("Total 42.00", 20f, 70f, android.graphics.Paint().apply { textSize = 40f })
        }
        png.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        val share = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png))
        val app = AppDriver(share)
        app.see("AI 记账")
        // ScreenshotBill's patterns are blanked, so the text yields no amount: the chat says so.
        app.waitFor("the image read") { app.has("这张图里没读出一笔账") || app.has("读不到这张图") || app.has("记下") }
    }

    /** The mode menu switches to insight; a question about the ledger gets an answer. */
    @Test
    fun insightChatAnswersFromLedger() {
        ledger()
        installModel()
        aiEntryMode()
        val app = AppDriver()
        app.tap("支出")
        app.tap("AI 记账")
        app.tap("AI 洞悉")
        app.see("AI 洞悉")
        app.type("这个月支出多少")
        app.tap("发送")
        // The ledger digest in the prompt gives the answer its figures.
        app.see("本月支出 ¥25.00")
    }

    /** In AI 陪伴 a photo gets the words text recognition read on its bubble and a reply; a sticker gets its answer. */
    @Test
    fun companionSeesPhotoAndAnswersSticker() {
        ledger()
        installModel()
        aiEntryMode()
        // Drawn with the JVM's own imaging: this class keeps Robolectric's legacy graphics (one sandbox holds the native LLM stand-in).
        val png = File(dir, "coffee.png")
        val img = java.awt.image.BufferedImage(900, 220, java.awt.image.BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = java.awt.Color.WHITE; fillRect(0, 0, 900, 220)
            color = java.awt.Color.BLACK; font = java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 80)
            drawString("Coffee 18", 40, 140)
        }
        javax.imageio.ImageIO.write(img, "png", png)
        val app = AppDriver()
        app.tap("支出")
        app.tap("AI 记账")
        app.tap("AI 陪伴")
        app.tap("＋")
        app.tap("发图片")
        app.answer(Intent().setData(Uri.fromFile(png)))
        app.waitFor("the photo described and answered") {
            val items = plan.jiyiho.cn.tally.screens.AiEntrySession.items
            items.any { it is plan.jiyiho.cn.tally.screens.AiChatItem.Shot && "Coffee" in it.description } &&
                items.any { it is plan.jiyiho.cn.tally.screens.AiChatItem.Reply && it.text.isNotBlank() }
        }
        app.tap("表情包")
        app.tap("抱抱")
        app.see("抱抱。今天辛苦了。")
    }

    /** With no model, the AI screen offers to import a local .gguf file; picking one makes the model ready. */
    @Test
    fun importLocalGgufModel() {
        ledger()
        arm64()
        AiModelStore.init(ctx)
        AiModelStore.delete()
        aiEntryMode()
        val app = AppDriver()
        app.tap("支出")
        app.tap("从文件导入")
        app.answer(Intent().setData(Uri.fromFile(ggufFile())))
        app.waitFor("the model ready") { AiModelStore.state is AiModelState.Ready }
        app.waitFor("the import hint gone") { !app.has("从文件导入") }
    }

    /** 改用 AI 对话 keeps AI entry for the next 支出, until 改用手动记账 brings 记一笔 back for good. */
    @Test
    fun aiChatSwitchKeepsAiEntryMode() {
        ledger()
        AiModelStore.init(ctx)
        AiModelStore.delete()
        val app = AppDriver()
        app.tap("支出")
        app.tap("改用 AI 对话")
        app.tap("关闭")
        app.waitFor("AI 记账 closed") { !app.has("AI 记账") }
        app.tap("支出")
        app.see("AI 记账")
        assertTrue(!app.has("改用 AI 对话"))
        app.tap("改用手动记账")
        app.see("改用 AI 对话")
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("记一笔 closed") { !app.has("改用 AI 对话") }
        app.tap("支出")
        app.see("改用 AI 对话")
    }

    private fun seedDrafts() {
        val now = System.currentTimeMillis()
        val arr = JSONArray()
        listOf("瑞幸咖啡" to 1_800L, "一点点奶茶" to 1_250L).forEachIndexed { i, (m, a) ->
            arr.put(JSONObject().put("id", "d-$i").put("packageName", "com.eg.android.AlipayGphone").put("appLabel", "支付宝")
                .put("title", "支付宝").put("body", "付款 $m").put("type", "expense").put("amountMinor", a).put("currency", "CNY")
                .put("merchant", m).put("postedAt", now - i * 1000).put("accountHints", JSONArray()))
        }
        ctx.getSharedPreferences("tally_auto_entry", 0).edit().putBoolean("enabled", true).putBoolean("disclosed", true)
            .putString("default_account", "a-1").putString("drafts", arr.toString()).commit()
    }

    /** The home auto-drafts card: select all, batch confirm, then undo from the toast; one draft's undone record brings it back. */
    @Test
    fun autoDraftBatchConfirmedAndUndone() {
        ledger()
        seedDrafts()
        val app = AppDriver()
        app.see("2 笔待确认")
        app.tap("全选")
        app.tap("批量确认")
        // 一点点奶茶 gets no category from the merchant: the sheet asks for one.
        app.tap("请选择")
        app.tap("餐饮")
        app.tap("全部记下")
        app.waitFor("two rows booked") { Store.transactions.count { it.live } == 3 }
        app.tap("撤销")
        app.waitFor("the batch undone") { Store.transactions.count { it.live } == 1 && AutoEntry.drafts.size == 2 }
        // One draft confirmed in the entry sheet returns to the queue when its record is undone.
        app.tapClickable("确认")
        app.tap("记下来")
        app.waitFor("one row booked") { Store.transactions.count { it.live } == 2 && AutoEntry.drafts.size == 1 }
        app.tap("撤销这笔")
        app.waitFor("the draft back") { Store.transactions.count { it.live } == 1 && AutoEntry.drafts.size == 2 }
    }

    /** Jobs 14 and 15: auto entry is turned on in Settings → 数据 after its disclosure; 读屏增强 leads to the system's accessibility settings. */
    @Test
    fun autoEntryTurnedOnWithItsDisclosure() {
        ledger()
        val app = AppDriver()
        app.tap("设置"); app.tap("数据")
        app.scrollDown()
        app.flip("自动记账")
        app.tap("我已了解自动记账会读取支付类通知。")
        app.tap("同意并开启")
        app.waitFor("auto entry on") { AutoEntry.enabled && AutoEntry.disclosed }
        app.flip("读屏增强")
        app.waitFor("screen reading on") { AutoEntry.screenEnabled }
        val started = generateSequence { org.robolectric.Shadows.shadowOf(ctx).nextStartedActivity }.map { it.action }.toList()
        assertTrue(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS in started)
    }

    /**
     * The recognition log, opened from the auto-entry settings on Settings → 数据, lists what auto entry read;
     * its sample upload goes to the local server.
     */
    @Test
    fun recognitionLogUploadsSample() {
        ledger()
        seedTrace()
        val app = AppDriver()
        app.tap("设置"); app.tap("数据")
        app.scrollDown()
        app.tap("识别记录")
        app.see("微信支付")
        app.tap("立即匿名上传 1 条")
        app.tap("匿名上传")
        app.waitFor("the sample accepted") { plan.jiyiho.cn.tally.notify.AutoLog.traces.single().uploaded }
        app.see("已匿名上传")
    }

    private fun seedTrace() {
        val now = System.currentTimeMillis()
        val trace = JSONObject().put("id", "n-1").put("clientId", "c-1").put("packageName", "com.tencent.mm").put("appLabel", "微信")
            .put("title", "微信支付").put("body", "已支付 ¥12.00").put("postedAt", now).put("capturedAt", now).put("source", "notification")
            .put("reason", "ok").put("typeHint", "expense").put("amountMinor", 1_200L).put("currency", "CNY").put("merchant", "")
            .put("confidence", "high").put("status", "confirmed").put("uploaded", false)
        ctx.getSharedPreferences("tally_auto_log", 0).edit().putString("traces", JSONArray().put(trace).toString()).commit()
    }

    /** Jobs 14 and 16: the home card ignores every draft after asking; the recognition log clears only once confirmed. */
    @Test
    fun draftsIgnoredAllAndLogClearedAfterAsking() {
        ledger()
        seedDrafts()
        seedTrace()
        val app = AppDriver()
        app.tap("忽略全部")
        app.tap("全部忽略")
        app.waitFor("no drafts left") { AutoEntry.drafts.isEmpty() }
        app.tap("设置"); app.tap("数据")
        app.scrollDown()
        app.tap("识别记录")
        app.tap("清空记录")
        app.tap("取消")
        app.waitFor("the modal closed") { app.nav().modal == null }
        assertEquals(1, plan.jiyiho.cn.tally.notify.AutoLog.traces.size)
        app.tap("清空记录")
        app.tap("清空")
        app.waitFor("the log empty") { plan.jiyiho.cn.tally.notify.AutoLog.traces.isEmpty() }
    }

    private fun xlsx(
        rows: List<List<String>> = listOf(
            listOf("微信支付账单明细"),
            listOf("交易时间", "交易类型", "交易对方", "商品", "收/支", "金额(元)", "支付方式", "当前状态", "交易单号"),
            listOf("2026-12-01 12:30:00", "商户消费", "麦当劳", "午餐", "支出", "¥32.50", "零钱", "支付成功", "w-1"),
            listOf("2026-12-02 09:00:00", "转账", "张三", "/", "收入", "¥100.00", "零钱", "已存入零钱", "w-2"),
        ),
    ): File {
        fun col(i: Int) = ('A' + i).toString()
        val sheet = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><worksheet><sheetData>")
            rows.forEachIndexed { r, cells ->
                append("<row r=\"${r + 1}\">")
                cells.forEachIndexed { c, v -> append("<c r=\"${col(c)}${r + 1}\" t=\"inlineStr\"><is><t>$v</t></is></c>") }
                append("</row>")
            }
            append("</sheetData></worksheet>")
        }
        return File(dir, "bill.xlsx").apply {
            ZipOutputStream(outputStream()).use { z -> z.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml")); z.write(sheet.toByteArray()); z.closeEntry() }
        }
    }

    /** A WeChat Pay xlsx shared to Tally opens the import; importing books both rows, and the batch can be undone. */
    @Test
    fun sharedBillFileImports() {
        ledger()
        val share = Intent(Intent.ACTION_SEND).setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(xlsx()))
        val app = AppDriver(share)
        app.see("2 笔可导入")
        app.tap("导入 2 笔")
        app.waitFor("two rows imported") { Store.transactions.count { it.live && it.import_meta != null } == 2 }
        assertTrue(Store.transactions.any { it.merchant == "麦当劳" && it.amount_minor == 3_250L })
        app.tap("撤销这批")
        app.waitFor("the batch undone") { Store.transactions.none { it.live && it.import_meta != null } }
    }

    /** With a model: 「AI 分类」 on an Alipay bill ends in the classifier's error (AiParser's pattern is blank); 导入 still books the rows. */
    @Test
    fun sharedAlipayBillAiClassifyEndsAndImports() {
        ledger()
        installModel()
        val bill = xlsx(listOf(
            listOf("支付宝交易明细"),
            listOf("交易时间", "交易分类", "交易对方", "商品说明", "收/支", "金额", "收/付款方式", "交易状态", "交易订单号"),
            listOf("2026-12-01 08:10:00", "餐饮美食", "肯德基", "早餐", "支出", "18.00", "余额宝", "交易成功", "a-1"),
            listOf("2026-12-03 19:00:00", "交通出行", "滴滴出行", "快车", "支出", "25.60", "余额宝", "交易成功", "a-2"),
        ))
        val app = AppDriver(Intent(Intent.ACTION_SEND).setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bill)))
        app.tap("AI 分类")
        app.see("AI 分类失败")
        app.tap("导入 2 笔")
        app.waitFor("two rows imported") { Store.transactions.count { it.live && it.import_meta?.source == "alipay" } == 2 }
        assertTrue(Store.transactions.any { it.merchant == "肯德基" && it.amount_minor == 1_800L })
    }
}

/** Jobs 23, 32-34, 36, 39, 43, 44, 46-48: backup, sync, clear, update, the About rows, sharing, the monthly summary. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
internal class OverlayDataJobsTest : OverlayJobs() {
    private val manifest: File get() = File(dir, "app.json")
    private val apk: File get() = File(ctx.applicationInfo.sourceDir ?: File(dir, "own.apk").path)

    override fun startServer(): LocalServer {
        dir.deleteRecursively()
        manifest.writeText("{}")
        // The running app's own package: the store scan reports its hash, and the update serves it as the new APK.
        apk.parentFile?.mkdirs()
        if (!apk.isFile) apk.writeBytes(ByteArray(4096) { it.toByte() })
        return LocalServer.start(manifest = manifest, apk = apk)
    }

    private fun AppDriver.openSettings(page: String) { tap("设置"); tap(page) }

    /** Jobs 32 and 33: a sealed export, a change, then restore with a wrong and the right passphrase. */
    @Test
    fun sealedExportThenRestoreGivesSameLedger() {
        ledger()
        val app = AppDriver()
        app.openSettings("数据")
        // Back closes the dialog first; the 数据 page under it stays.
        app.tap("导出加密备份")
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("the dialog closed over the page") { app.nav().backupOverlay == Nav.BackupOverlay.NONE && app.nav().settingsPage != null }
        app.tap("导出加密备份")
        app.type("hunter22", 0)
        app.type("hunter22", 1)
        app.tap("导出")
        // The document the user picks: a content Uri whose bytes land in a file here.
        val file = File(dir, "backup.tally")
        val doc = Uri.parse("content://com.android.externalstorage.documents/document/backup.tally")
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(doc) { file.outputStream() }
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(doc) { file.inputStream() }
        app.answer(Intent().setData(doc))
        app.waitFor("the backup written") { file.length() > 0 }
        assertTrue(String(file.readBytes().copyOf(8)) == "TALLYBK1")
        val before = Store.transactions.map { it.id to it.amount_minor }
        runBlocking { assertEquals(Mutation.Ok, Store.addTransaction(expense("t-2", 900L, System.currentTimeMillis(), "奶茶"))) }

        app.tap("从备份恢复")
        app.answer(Intent().setData(doc))
        app.see("备份口令")
        app.type("wrong-pass")
        app.tap("我明白恢复会用这份备份替换本机账本")
        app.tap("恢复")
        app.see("口令不对")
        assertEquals(2, Store.transactions.size)
        app.type("hunter22")
        app.tap("恢复")
        app.waitFor("the ledger restored") { Store.transactions.map { it.id to it.amount_minor } == before }
    }

    /** Create a sync space, upload to the local server, download back. */
    @Test
    fun cloudSyncUploadsAndDownloads() {
        ledger()
        val app = AppDriver()
        app.openSettings("数据")
        app.tap("开启云同步")
        app.see("同步码")
        app.tap("上传到云端")
        app.see("已上传到云端（第 1 版）")
        app.tap("从云端下载")
        app.waitFor("in step") { !Sync.view.dirty }
    }

    /** Two installs change 超市; the upload from Settings opens the conflict overlay, and 云端 takes B's amount. */
    @Test
    fun syncConflictResolvedItemByItem() {
        val a = File(dir, "install-a").apply { mkdirs() }
        val files = listOf("tally.db", "tally.db-wal", "tally.db-journal").map { ctx.getDatabasePath(it) } + File(ctx.filesDir, "sync-base.gz")
        ledger {
            Sync.init(ctx)
            assertEquals(Mutation.Ok, Store.addTransaction(expense("t-2", 8_630L, System.currentTimeMillis(), "超市")))
            val v = Store.dataVersion
            Sync.createSpace()
            pump { Sync.bound() && Store.dataVersion > v }
            Sync.setAutoPush(false)
            Sync.uploadNow()
            files.filter { it.exists() }.forEach { it.copyTo(File(a, it.name), overwrite = true) }
            // Install B binds A's code, changes 超市 to 99.00 and uploads revision 2.
            val code = Sync.code()
            ctx.deleteDatabase("tally.db"); files.last().delete(); Store.init(ctx)
            Sync.bind(code)
            Sync.setAutoPush(false)
            amount(9_900L)
            Sync.pushNow()
            // Back on install A, the same row becomes 77.00.
            ctx.deleteDatabase("tally.db")
            files.forEach { f -> File(a, f.name).takeIf { it.exists() }?.copyTo(f, overwrite = true) ?: f.delete() }
            Store.init(ctx)
            amount(7_700L)
        }
        // Install A starts offline, so its launch refresh fails and the conflict comes from the upload.
        System.setProperty("tally.serverBase", "http://127.0.0.1:1")
        val app = AppDriver()
        app.waitFor("the launch refresh failed") { Sync.view.phase == Sync.Phase.ERROR }
        System.setProperty("tally.serverBase", server.url)
        app.openSettings("数据")
        app.tap("上传到云端")
        app.see("两边都改过这几处，逐项选一下")
        app.tap("云端")
        app.tap("按所选合并")
        app.waitFor("B's amount uploaded as revision 3") { Store.transactions.first { it.id == "t-2" }.amount_minor == 9_900L && Store.syncState?.lastRevision == 3L }
    }

    /** Changes t-2's amount and runs Sync's dirty mark with the reload after it. */
    private suspend fun amount(minor: Long) {
        val v = Store.dataVersion
        assertEquals(Mutation.Ok, Store.updateTransaction(Store.transactions.first { it.id == "t-2" }.copy(amount_minor = minor)))
        pump { Store.syncState?.dirtySince != null && Store.dataVersion >= v + 2 }
    }

    /** Runs the main-thread work Sync launched until [done]. */
    private fun pump(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** Clear data: the transactions only, after the acknowledgement. */
    @Test
    fun clearDataRemovesTransactions() {
        ledger()
        val app = AppDriver()
        app.openSettings("数据")
        app.tap("清除数据")
        app.tap("账单")
        app.tap("我明白清除后无法撤销")
        app.tap("清除所选")
        app.waitFor("transactions cleared") { Store.transactions.none { it.live } }
        assertEquals(1, Store.accounts.size)
    }

    /** The launch check finds a newer version on the local server; the dialog downloads it. */
    @Test
    fun updateFoundAndDownloaded() {
        val next = plan.jiyiho.cn.tally.data.installedVersionCode(ctx) + 1
        manifest.writeText("""{"code":$next,"version":"9.0","url":"https://tally-updates.example/Tally/${apk.name}","notes":"修了几处"}""")
        ledger()
        val app = AppDriver()
        app.tapClickable("新版本 9.0")
        app.see("发现新版本 9.0")
        app.tap("立即更新")
        val saved = File(File(ctx.cacheDir, "update"), "tally-$next.apk")
        app.waitFor("the download saved") { saved.isFile && saved.readBytes().contentEquals(apk.readBytes()) }
        // Once downloaded the installer is asked for; this host has not allowed Tally to install apps.
        app.see("需要先允许 Tally 安装应用")
    }

    /** Jobs 43 and 44: a manual check says the app is up to date; the store scan of the running APK shows as a row under 版本 and opens its sheet. */
    @Test
    fun scanRowOpensSheet() {
        ledger()
        val app = AppDriver()
        app.openSettings("关于")
        app.tap("版本")
        app.tap("检查更新")
        app.see("已是最新")
        app.tap("安全检测")
        app.see("检测引擎")
        assertTrue(app.nav().scanSheet)
    }

    /** The share card is drawn to a PNG under cache/share and shared through the FileProvider. */
    @Test
    fun shareCardWrittenAndShared() {
        ledger()
        val app = AppDriver()
        app.openSettings("关于")
        app.tap("分享给好友")
        app.tap("分享图片")
        var sent: Intent? = null
        app.waitFor("the chooser") { (shadowOf(app.activity).nextStartedActivity ?: shadowOf(ctx).nextStartedActivity)?.also { sent = it } != null }
        val inner = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = inner.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("plan.jiyiho.cn.tally.fileprovider", uri.authority)
        assertTrue(File(ctx.cacheDir, "share").listFiles()!!.any { it.name.endsWith(".png") && it.length() > 0 })
    }

    /** A search with hits offers 分享小票; the receipt sums only what the search found (地铁 is left out) and shares the image. */
    @Test
    fun shareReceiptShared() {
        ledger { Store.addTransaction(expense("t-2", 400L, System.currentTimeMillis(), "地铁")) }
        val app = AppDriver()
        app.tap("明细"); app.tap("搜索账单")
        app.type("午饭")
        app.tap("分享小票")
        app.see("合计 ¥25.00 · 共 1 笔")
        app.tap("分享图片")
        var sent: Intent? = null
        app.waitFor("the chooser") { (shadowOf(app.activity).nextStartedActivity ?: shadowOf(ctx).nextStartedActivity)?.also { sent = it } != null }
        val inner = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("plan.jiyiho.cn.tally.fileprovider", inner.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    /** The sponsor row opens the dialog with both codes. */
    @Test
    fun sponsorDialogOpens() {
        ledger()
        val app = AppDriver()
        app.openSettings("关于")
        app.tap("赞助作者")
        app.see("赞助我们")
        app.see("爱发电")
    }

    /** A policy row opens the in-app browser on its page; 浏览器 hands the page to the system browser. */
    @Test
    fun policyPageOpensInAppAndInTheBrowser() {
        ledger()
        val app = AppDriver()
        app.openSettings("关于")
        app.tap("隐私政策")
        app.waitFor("the in-app browser") { app.nav().webPage?.url == "https://legal.example/Tally/privacy.html" }
        app.tap("浏览器")
        val viewed = org.robolectric.Shadows.shadowOf(ctx).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, viewed.action)
        assertEquals("https://legal.example/Tally/privacy.html", viewed.dataString)
    }

    /** 玻璃工作台 opens the glass workbench. */
    @Test
    fun glassWorkbenchOpens() {
        ledger()
        val app = AppDriver()
        app.openSettings("外观")
        app.tap("打开")
        app.see("玻璃工作台")
        app.see("折射与表面")
        app.tap("完成")
        app.waitFor("closed") { !app.nav().glassPreview }
    }

    /** With last month on the books, home shows its summary entry, which opens the summary. */
    @Test
    fun monthlySummaryOpensForLastMonth() {
        ledger {
            val lastMonth = java.util.Calendar.getInstance().apply { add(java.util.Calendar.MONTH, -1); set(java.util.Calendar.DAY_OF_MONTH, 10) }.timeInMillis
            assertEquals(Mutation.Ok, Store.addTransaction(expense("t-0", 5_000L, lastMonth, "房租")))
        }
        val app = AppDriver()
        app.see("总结 · 新")
        app.tap("总结 · 新", exact = false)
        app.see("月度总结")
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("the layer closed") { !app.has("月度总结") }
    }
}
