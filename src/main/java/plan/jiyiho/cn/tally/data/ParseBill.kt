package plan.jiyiho.cn.tally.data

import java.io.File
import java.io.InputStream
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.xml.parsers.SAXParserFactory
import kotlin.jvm.internal.Ref
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import plan.jiyiho.cn.tally.core.BillImporter
import plan.jiyiho.cn.tally.core.EmptyEntityResolver
import plan.jiyiho.cn.tally.core.HtmlCellCleaner
import plan.jiyiho.cn.tally.core.IMPORT_PLACEHOLDER_MERCHANT
import plan.jiyiho.cn.tally.core.ImportMethod
import plan.jiyiho.cn.tally.core.ImportParseResult
import plan.jiyiho.cn.tally.core.ImportSource
import plan.jiyiho.cn.tally.core.ImportedBillRow
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.NextEntryNameReader
import plan.jiyiho.cn.tally.core.NonDirectoryEntryFilter
import plan.jiyiho.cn.tally.core.ParsedBill
import plan.jiyiho.cn.tally.core.SharedStringsHandler
import plan.jiyiho.cn.tally.core.SheetRowsHandler
import plan.jiyiho.cn.tally.core.ZipEntryReader
import plan.jiyiho.cn.tally.core.ZipFileEntryReader

// 微信支付、支付宝与通用账单（xlsx）的解析：按表头名找列，逐行转成导入行。

private const val SHARED_STRINGS = "xl/sharedStrings.xml"
private val SHEET = Regex("xl/worksheets/sheet\\d+\\.xml")
private val MARKUP = Regex("(?s)^(.*(?:<[^>]+>|&#?\\w+;).*)$")

/** 各列可能的表头名（去空白后比较，先列出的优先）。 */
private val COLUMNS = mapOf(
    "time" to listOf("交易时间", "交易创建时间", "付款时间", "时间", "交易日期", "日期"),
    "party" to listOf("交易对方", "对方名称", "对方", "商户名称", "商户"),
    "goods" to listOf("商品", "商品说明", "商品名称", "说明", "摘要"),
    "direction" to listOf("收/支", "收支", "收支类型"),
    "amount" to listOf("金额(元)", "金额（元）", "金额", "交易金额"),
    "method" to listOf("支付方式", "收/付款方式", "付款方式", "支付账户", "账户"),
    "status" to listOf("当前状态", "交易状态", "状态"),
    "order" to listOf("交易单号", "交易订单号", "交易号", "订单号", "单号", "流水号"),
    "category" to listOf("交易分类", "交易类型", "分类"),
    "remark" to listOf("备注"),
)

/** 交易没有真正完成的状态：这些行跳过不导入。 */
private val SKIP_STATUS = listOf("失败", "关闭", "撤销", "已全额退款")

/** 从 xlsx 文件读取账单。 */
fun BillImporter.parse(file: File, known: Set<String> = emptySet()): ImportParseResult = parseOrFail(known) {
    ZipFile(file).use { zip ->
        val entries = zip.entries().asSequence().filter(NonDirectoryEntryFilter).associateBy { it.name }
        val read = ZipFileEntryReader(zip, entries)
        val sheet = entries.keys.filter { SHEET.matches(it) }.minOrNull()
        sheetRows(entries[SHARED_STRINGS]?.let { read(SHARED_STRINGS, it.size) }, sheet?.let { read(it, entries.getValue(it).size) })
    }
}

/** 从 xlsx 字节流（如 ContentResolver 打开的文件）读取账单；known 为已导入过的 external_id。 */
fun BillImporter.parse(input: InputStream, known: Set<String> = emptySet()): ImportParseResult = parseOrFail(known) {
    ZipInputStream(input).use { zip ->
        val next = NextEntryNameReader(zip)
        val read = ZipEntryReader(zip)
        val got = HashMap<String, ByteArray>()
        while (true) {
            val name = next() ?: break
            if (name == SHARED_STRINGS || SHEET.matches(name)) got[name] = read(name, -1L)
        }
        sheetRows(got[SHARED_STRINGS], got.keys.filter { SHEET.matches(it) }.minOrNull()?.let { got[it] })
    }
}

private fun parseOrFail(known: Set<String>, rows: () -> List<List<String>>?): ImportParseResult {
    val table = try {
        rows() ?: return ImportParseResult.Fail("这不是能识别的 xlsx 账单：没有找到工作表")
    } catch (e: Exception) {
        return ImportParseResult.Fail("账单读不出来：${e.message ?: "请导出为 xlsx 文件再试"}")
    }
    return billOf(table, known)
}

private fun sax(bytes: ByteArray, handler: DefaultHandler) {
    val reader = SAXParserFactory.newInstance().newSAXParser().xmlReader
    reader.entityResolver = EmptyEntityResolver()
    reader.contentHandler = handler
    reader.parse(InputSource(bytes.inputStream()))
}

/** 共享字符串 + 第一张工作表 → 稀疏行。 */
private fun sheetRows(shared: ByteArray?, sheet: ByteArray?): List<List<String>>? {
    sheet ?: return null
    val strings = ArrayList<String>()
    if (shared != null) sax(shared, SharedStringsHandler(strings))
    val rows = ArrayList<List<String>>()
    val type = Ref.ObjectRef<String>().apply { element = "" }
    sax(sheet, SheetRowsHandler(Ref.ObjectRef(), Ref.IntRef(), type, StringBuilder(), Ref.BooleanRef(), strings, rows))
    return rows.map { row -> row.map { it.replace(MARKUP, HtmlCellCleaner).trim() } }
}

private fun billOf(table: List<List<String>>, known: Set<String>): ImportParseResult {
    // 表头是前 40 行里第一行同时有时间列和金额列的。
    val headerAt = table.take(40).indexOfFirst { row -> columnOf(row, "time") >= 0 && columnOf(row, "amount") >= 0 }
    if (headerAt < 0) return ImportParseResult.Fail("没找到账单表头（交易时间、金额等列）")
    val header = table[headerAt]
    val col = COLUMNS.keys.associateWith { columnOf(header, it) }
    val preamble = table.take(headerAt).flatten().joinToString(" ")
    val source = when {
        "微信" in preamble || "当前状态" in header -> ImportSource.WECHAT
        "支付宝" in preamble || "收/付款方式" in header -> ImportSource.ALIPAY
        else -> ImportSource.GENERIC
    }
    val rows = ArrayList<ImportedBillRow>()
    val seen = HashSet(known)
    var skipped = 0
    var duplicates = 0
    for (cells in table.drop(headerAt + 1)) {
        fun cell(key: String) = col.getValue(key).let { if (it >= 0) cells.getOrNull(it).orEmpty().trim() else "" }.takeIf { it != "/" }.orEmpty()
        if (cells.all { it.isBlank() }) continue
        val direction = cell("direction")
        val type = when {
            direction == "支出" -> "expense"
            direction == "收入" -> "income"
            col.getValue("direction") < 0 -> cell("amount").let { if (it.startsWith("-")) "expense" else "income" }
            else -> null
        }
        val amount = amountMinor(cell("amount"))
        val at = timeOf(cell("time"))
        val status = cell("status")
        if (type == null || amount == null || at == null || SKIP_STATUS.any { it in status }) { skipped++; continue }
        val order = cell("order")
        val externalId = source.key + ":" + order.ifEmpty { "${at}_${amount}_${cell("party")}_${cell("goods")}".hashCode().toString(16) }
        if (!seen.add(externalId)) { duplicates++; continue }
        val goods = cell("goods")
        rows += ImportedBillRow(
            external_id = externalId,
            type = type,
            amount_minor = amount,
            occurred_at = at,
            merchant = cell("party").ifEmpty { goods }.ifEmpty { IMPORT_PLACEHOLDER_MERCHANT }.take(60),
            description = listOf(goods, cell("remark")).filter { it.isNotEmpty() }.joinToString(" · ").take(300),
            payment_method = cell("method").ifEmpty { source.label },
            source = source,
            platform_category = cell("category"),
        )
    }
    val methods = rows.groupBy { it.payment_method }.map { (name, list) ->
        ImportMethod(
            name, list.size,
            list.filter { it.type == "expense" }.fold(0L) { acc, r -> Money.add(acc, r.amount_minor) },
            list.filter { it.type == "income" }.fold(0L) { acc, r -> Money.add(acc, r.amount_minor) },
        )
    }.sortedByDescending { it.count }
    return ImportParseResult.Ok(
        ParsedBill(source, rows, skipped, duplicates, methods, rows.minOfOrNull { it.occurred_at }, rows.maxOfOrNull { it.occurred_at }),
    )
}

private fun columnOf(header: List<String>, key: String): Int {
    val names = header.map { it.filterNot(Char::isWhitespace) }
    for (candidate in COLUMNS.getValue(key)) {
        val i = names.indexOf(candidate)
        if (i >= 0) return i
    }
    return -1
}

/** "¥12.50"、"1,234.5"、"-8" → 分；不是正的两位以内小数时为 null。 */
private fun amountMinor(text: String): Long? {
    val plain = text.filterNot { it == '¥' || it == '￥' || it == ',' || it.isWhitespace() }.removePrefix("-").removePrefix("+")
    val minor = runCatching { BigDecimal(plain).movePointRight(2).longValueExact() }.getOrNull() ?: return null
    return minor.takeIf { it > 0 && Money.isMinorAmount(it) }
}

/** 文本时间（yyyy-MM-dd HH:mm[:ss]，或斜杠分隔）或 Excel 日期序数 → 本地时区毫秒。 */
private fun timeOf(text: String): Long? {
    if (text.isEmpty()) return null
    text.toDoubleOrNull()?.let { serial ->
        if (serial < 1) return null
        val utc = Math.round((serial - 25569) * 86_400_000.0)
        return utc - java.util.TimeZone.getDefault().getOffset(utc)
    }
    val normalized = text.replace('/', '-')
    for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
        val f = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
        runCatching { f.parse(normalized) }.getOrNull()?.let { return it.time }
    }
    return null
}
