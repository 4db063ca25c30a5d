/*
 * Serializes an in-memory Snapshot to a versioned backup JSON document and parses such a document
 * back, refusing any file that fails a check. On export, buildBackupJson sorts every record list
 * by id and builds a JSONObject for each record with the per-type builders. It then adds per-list
 * counts and an FNV-1a checksum of the canonical text that stableStringify produces. On import,
 * parseBackup runs fixed gates in order: JSON syntax, format and schema version, a raw
 * integer-amount scan, typed parsing, counts, a checksum recomputed from the parsed model, amount
 * rules and integrity self-checks. It throws BackupRejectException at the first failure, and only
 * a snapshot that passes every gate is migrated and returned with a summary.
 */
package plan.jiyiho.cn.tally.core

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 备份 / 恢复。
 *
 * 设计要点：
 *  - canonical JSON：对象键排序后计算校验和，保证指纹稳定；
 *  - 校验和 + 计数：恢复前先验 checksum 与 counts，拒绝"看得出被改过"的文件；
 *  - 完整性自检：恢复前跑结构自检 [integrityIssues]，有错直接拒。
 *
 * 所有金额为整数最小货币单位。纯函数。
 */

const val BACKUP_VERSION = 1
/**
 * Used only as the file-name suffix in backupFileName.
 */
const val BACKUP_EXTENSION = "tally"
/**
 * Written into the root "app" field on export; parseBackup never reads it back.
 */
const val BACKUP_APP_NAME = "Tally · 点账"

/** canonical JSON 序列化（按对象键字典序），用于稳定校验和。 */
fun stableStringify(value: Any?): String = when {
    // Kotlin null and JSONObject.NULL both print as null, so an explicit null field and a
    // putAny(null) field hash the same.
    value == null || value === JSONObject.NULL -> "null"
    value is JSONObject -> {
        // Keys are sorted by String natural order, so insertion order never affects the hash:
        // {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}.
        val keys = value.keys().asSequence().toList().sorted()
        keys.joinToString(",", "{", "}") { k -> "${jsonQuote(k)}:${stableStringify(value.opt(k))}" }
    }
    // Array order is kept as-is, which is why sortedSnapshot orders every record list by id before
    // serialization.
    value is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { i ->
        stableStringify(value.opt(i))
    }
    value is String -> jsonQuote(value)
    // Integral types print without a decimal part, so a Long 1500 becomes 1500.
    value is Boolean || value is Int || value is Long -> value.toString()
    // Any other Number prints through its own toString, for example a Double 1.5 as 1.5. Export
    // and import both hash through this function, so the text stays consistent.
    value is Number -> value.toString() // 整数分场景；若出现浮点也按原样
    else -> jsonQuote(value.toString())
}

/**
 * JSON 字符串转义 —— 纯字符串操作，单趟 StringBuilder 完成。
 */
private fun jsonQuote(raw: String): String {
    // Capacity is the raw length plus the two quotes; escapes can grow the builder past this.
    val sb = StringBuilder(raw.length + 2).append('"')
    for (ch in raw) {
        when (ch) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\b' -> sb.append("\\b")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\u000C' -> sb.append("\\f")
            else -> if (ch.code < 0x20) sb.append("\\u%04x".format(ch.code)) else sb.append(ch)
        }
    }
    return sb.append('"').toString()
}

/** FNV-1a 32 位校验和，输出 hex。 */
fun checksumOf(value: Any?): String {
    // The hash covers the canonical text, not the file as written, so indentation and key order in
    // the saved file do not matter.
    val text = stableStringify(value)
    var h = 0x811c9dc5L
    for (i in text.indices) {
        // Each UTF-16 code unit is mixed in as one value rather than as UTF-8 bytes, so non-ASCII
        // text hashes differently from a byte-wise FNV-1a.
        h = h xor text[i].code.toLong()
        // Masking with 0xffffffff keeps h within 32 bits after every multiply, so the Long never
        // overflows across iterations.
        h = (h * 0x01000193L) and 0xffffffffL
    }
    // Zero-padded to exactly eight lowercase hex digits, which parseBackup compares as a plain
    // string.
    return "%08x".format(h)
}

/**
 * org.json drops a key when put is given null, so null is mapped to JSONObject.NULL to keep the
 * key present as an explicit null.
 */
private fun JSONObject.putAny(key: String, value: Any?): JSONObject = put(key, value ?: JSONObject.NULL)

fun accountJson(a: Account): JSONObject = JSONObject().apply {
    putAny("id", a.id); putAny("name", a.name); putAny("type", a.type)
    putAny("currency", a.currency); putAny("opening_balance_minor", a.opening_balance_minor)
    putAny("credit_limit_minor", a.credit_limit_minor); putAny("include_in_assets", a.include_in_assets)
    putAny("include_in_net_worth", a.include_in_net_worth); putAny("archived_at", a.archived_at)
    putAny("created_at", a.created_at); putAny("updated_at", a.updated_at)
    // Account tag_ids are omitted when empty, while transactionJson always writes its tag_ids
    // array.
    if (a.tag_ids.isNotEmpty()) put("tag_ids", JSONArray(a.tag_ids))
    // 可选 Int 字段仅在有值时写入，保持旧格式 diff 稳定性。
    a.billing_day?.let { put("billing_day", it) }
    a.repayment_day?.let { put("repayment_day", it) }
}

fun transactionJson(t: Transaction): JSONObject = JSONObject().apply {
    putAny("id", t.id); putAny("type", t.type); putAny("amount_minor", t.amount_minor)
    putAny("occurred_at", t.occurred_at); putAny("category_id", t.category_id)
    putAny("account_id", t.account_id); putAny("from_account_id", t.from_account_id)
    putAny("to_account_id", t.to_account_id); putAny("merchant", t.merchant)
    // The tag_ids array is written even when empty; transactionFrom reads a missing array as
    // empty, so both parse to the same value.
    putAny("note", t.note); putAny("tag_ids", JSONArray(t.tag_ids))
    putAny("transfer_group_id", t.transfer_group_id); putAny("request_id", t.request_id)
    putAny("status", t.status); putAny("created_at", t.created_at)
    putAny("updated_at", t.updated_at); putAny("deleted_at", t.deleted_at)
    // 标星 / 分期为可选字段：仅非默认值才写入，最小化对旧快照的 diff。
    if (t.favorite) put("favorite", true)
    // auto_source 可选：仅非空白时写入。
    t.auto_source?.takeIf { it.isNotBlank() }?.let { put("auto_source", it) }
    // installment 为可选：非分期交易省略，保持旧格式 diff 稳定性。
    t.installment?.let { put("installment", installmentToJson(it)) }
    // 账单导入入账的快照元信息：无 import_meta 时省略，保旧格式稳定。
    t.import_meta?.let { put("import_meta", importMetaToJson(it)) }
    // affects_balance 非默认（=false，"仅记录·不入账"）才写入；默认 true 省略，
    // 最小化对既有快照与指纹的影响。
    if (!t.affects_balance) put("affects_balance", false)
}

fun categoryJson(c: Category): JSONObject = JSONObject().apply {
    putAny("id", c.id); putAny("name", c.name); putAny("type", c.type)
    putAny("parent_id", c.parent_id); putAny("icon", c.icon); putAny("color", c.color)
    putAny("sort_order", c.sort_order); putAny("is_system", c.is_system); putAny("archived_at", c.archived_at)
    // tag_ids 为可选：仅非空才写入，最小化对旧快照 diff 的影响。
    if (c.tag_ids.isNotEmpty()) put("tag_ids", JSONArray(c.tag_ids))
}

fun tagJson(t: Tag): JSONObject = JSONObject().apply {
    putAny("id", t.id); putAny("name", t.name); putAny("color", t.color)
}

fun settingsJson(s: AppSettings): JSONObject = JSONObject().apply {
    putAny("theme", s.theme)
    // color_theme 仅在非默认（非 warm）时写入；缺省时解析回退为 warm。
    if (s.color_theme != "warm") put("color_theme", s.color_theme)
    putAny("default_currency", s.default_currency); putAny("locale", s.locale)
    // Nested object holding only month_start_day; settingsFrom reads it with getJSONObject, so it
    // must always be present.
    put("financial_period_settings", JSONObject().putAny("month_start_day", s.financial_period_settings.month_start_day))
    // 月预算为可选字段：未设置（0）时不写入，最大化对旧快照稳定性。
    if (s.monthly_budget_minor > 0) put("monthly_budget_minor", s.monthly_budget_minor)
    // 分类级月预算（可选）：仅非空时序列化，键为 category id。
    if (s.category_budgets.isNotEmpty()) {
        put("category_budgets", JSONObject().apply {
            // Every entry is written as-is, whatever its sign.
            for ((k, v) in s.category_budgets) put(k, v)
        })
    }
    // Writes the settings' own schema_version, which is separate from the root schema_version set
    // in buildBackupJson.
    putAny("schema_version", s.schema_version); putAny("demo_seeded_at", s.demo_seeded_at)
}

fun savingsGoalJson(g: SavingsGoal): JSONObject = JSONObject().apply {
    putAny("id", g.id); putAny("name", g.name); putAny("target_minor", g.target_minor)
    putAny("account_id", g.account_id); putAny("currency", g.currency); putAny("icon", g.icon)
    putAny("created_at", g.created_at); putAny("updated_at", g.updated_at)
}

fun savingsEntryJson(e: SavingsEntry): JSONObject = JSONObject().apply {
    putAny("id", e.id); putAny("goal_id", e.goal_id); putAny("amount_minor", e.amount_minor)
    putAny("account_id", e.account_id); putAny("occurred_at", e.occurred_at); putAny("request_id", e.request_id)
    putAny("created_at", e.created_at); putAny("updated_at", e.updated_at); putAny("deleted_at", e.deleted_at)
}

/**
 * sortedBy is stable and compares ids as Strings, so the id "10" sorts before "9"; records with
 * equal ids keep their relative order.
 */
fun sortedSnapshot(snapshot: Snapshot): Snapshot = snapshot.copy(
    accounts = snapshot.accounts.sortedBy { it.id },
    transactions = snapshot.transactions.sortedBy { it.id },
    categories = snapshot.categories.sortedBy { it.id },
    tags = snapshot.tags.sortedBy { it.id },
    savings_goals = snapshot.savings_goals.sortedBy { it.id },
    savings_entries = snapshot.savings_entries.sortedBy { it.id }
)

/**
 * Both export and the parse-side checksum build this object from a sorted snapshot, so the two
 * canonical texts match whenever the parsed model equals the exported one.
 */
fun snapshotJson(data: Snapshot): JSONObject = JSONObject().apply {
    put("accounts", JSONArray().apply { data.accounts.forEach { put(accountJson(it)) } })
    put("transactions", JSONArray().apply { data.transactions.forEach { put(transactionJson(it)) } })
    put("categories", JSONArray().apply { data.categories.forEach { put(categoryJson(it)) } })
    put("tags", JSONArray().apply { data.tags.forEach { put(tagJson(it)) } })
    // 攒钱目标 / 记录：仅非空时写入。
    if (data.savings_goals.isNotEmpty()) {
        put("savings_goals", JSONArray().apply { data.savings_goals.forEach { put(savingsGoalJson(it)) } })
    }
    if (data.savings_entries.isNotEmpty()) {
        put("savings_entries", JSONArray().apply { data.savings_entries.forEach { put(savingsEntryJson(it)) } })
    }
    put("settings", settingsJson(data.settings))
}

/**
 * 组装备份根对象（带条目计数与校验和）。数据按 id 排序后再序列化、计算校验和。
 *
 * @param exportedAtIso ISO 时间戳字符串；`applicationVersion` 为应用版本号。均由调用方注入（保持本函数纯）。
 */
fun buildBackupJson(snapshot: Snapshot, exportedAtIso: String, applicationVersion: String): JSONObject {
    // Sorting must happen before both serialization and counting, so the checksum does not depend
    // on the in-memory list order.
    val sorted = sortedSnapshot(snapshot)
    val data = snapshotJson(sorted)
    val counts = JSONObject()
        .put("accounts", sorted.accounts.size)
        .put("transactions", sorted.transactions.size)
        .put("categories", sorted.categories.size)
        .put("tags", sorted.tags.size)
    // Savings counts are added only when non-empty, mirroring snapshotJson; parseBackup checks a
    // savings count only if its key exists.
    if (sorted.savings_goals.isNotEmpty()) counts.put("savings_goals", sorted.savings_goals.size)
    if (sorted.savings_entries.isNotEmpty()) counts.put("savings_entries", sorted.savings_entries.size)
    return JSONObject().apply {
        put("app", BACKUP_APP_NAME)
        put("backup_version", BACKUP_VERSION)
        // Hard-coded 4 matches the upper bound accepted by parseBackup.
        put("schema_version", 4)
        put("exported_at", exportedAtIso)
        put("application_version", applicationVersion)
        // The checksum covers only the data object; app, exported_at and application_version can
        // change without failing the check.
        put("integrity", JSONObject().put("counts", counts).put("checksum", checksumOf(data)))
        put("data", data)
    }
}

/**
 * Pretty-printed with indent 2 plus a trailing newline; the extra whitespace never reaches the
 * checksum.
 */
fun serializeBackup(snapshot: Snapshot, exportedAtIso: String, applicationVersion: String): String =
    buildBackupJson(snapshot, exportedAtIso, applicationVersion).toString(2) + "\n"

// ---- 解析 + 校验 ----

private fun JSONObject.optLongOrNull(key: String): Long? =
    if (isNull(key)) null else optLong(key)

/**
 * isNull is true both when the key is missing and when it holds JSONObject.NULL, so both cases
 * yield null.
 */
private fun JSONObject.optIntOrNull(key: String): Int? =
    if (isNull(key)) null else optInt(key)

/**
 * A missing array gives an empty list; a non-string element makes getString throw, and parseBackup
 * reports that as an incomplete structure.
 */
private fun JSONArray?.stringList(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }

private fun accountFrom(o: JSONObject): Account = Account(
    id = o.getString("id"), name = o.getString("name"), type = o.getString("type"),
    currency = o.getString("currency"),
    opening_balance_minor = o.getLong("opening_balance_minor"),
    credit_limit_minor = o.optLongOrNull("credit_limit_minor"),
    include_in_assets = o.getBoolean("include_in_assets"),
    include_in_net_worth = o.getBoolean("include_in_net_worth"),
    archived_at = o.optLongOrNull("archived_at"),
    created_at = o.getLong("created_at"), updated_at = o.getLong("updated_at"),
    tag_ids = o.optJSONArray("tag_ids").stringList(),
    // 每月账单日 / 还款日为可选字段，缺省为 null；坏值（非 1..28）丢弃。
    billing_day = o.optIntOrNull("billing_day")?.takeIf { it in 1..28 },
    repayment_day = o.optIntOrNull("repayment_day")?.takeIf { it in 1..28 }
)

/**
 * Missing merchant and note read as "", missing status as "confirmed", and a missing or false
 * favorite as false.
 */
private fun transactionFrom(o: JSONObject): Transaction = Transaction(
    id = o.getString("id"), type = o.getString("type"), amount_minor = o.getLong("amount_minor"),
    occurred_at = o.getLong("occurred_at"),
    category_id = o.optStringOrNull("category_id"), account_id = o.optStringOrNull("account_id"),
    from_account_id = o.optStringOrNull("from_account_id"), to_account_id = o.optStringOrNull("to_account_id"),
    merchant = o.optString("merchant", ""), note = o.optString("note", ""),
    tag_ids = o.optJSONArray("tag_ids").stringList(),
    transfer_group_id = o.optStringOrNull("transfer_group_id"), request_id = o.optStringOrNull("request_id"),
    status = o.optString("status", "confirmed"),
    created_at = o.getLong("created_at"), updated_at = o.getLong("updated_at"),
    deleted_at = o.optLongOrNull("deleted_at"),
    // 标星 / 分期为可选字段：缺省兼容旧快照。
    favorite = o.optBoolean("favorite", false),
    auto_source = o.optStringOrNull("auto_source")?.takeIf { it.isNotBlank() },
    installment = installmentFromJson(o.optJSONObject("installment")),
    import_meta = importMetaFromJson(o.optJSONObject("import_meta")),
    // affects_balance 可选：缺省 true（=会计交易），兼容旧快照。
    affects_balance = o.optBoolean("affects_balance", true)
)

/**
 * icon, color, sort_order and is_system are read with get*, so a missing key throws; parseBackup
 * then rejects the whole file.
 */
private fun categoryFrom(o: JSONObject): Category = Category(
    id = o.getString("id"), name = o.getString("name"), type = o.getString("type"),
    parent_id = o.optStringOrNull("parent_id"), icon = o.getString("icon"), color = o.getString("color"),
    sort_order = o.getInt("sort_order"), is_system = o.getBoolean("is_system"),
    archived_at = o.optLongOrNull("archived_at"),
    // tag_ids 可选 —— 旧快照无此键时回退为空列表，保持向后兼容。
    tag_ids = o.optJSONArray("tag_ids").stringList()
)

/**
 * Returns null for a missing key, an explicit null, or the literal text "null". Any other value,
 * including a number, comes back as its string form.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key) || !has(key)) null else optString(key, "").takeIf { it != "null" }

/**
 * Several optional keys are normalized here, so the recomputed checksum reflects the normalized
 * values rather than the raw file.
 */
fun settingsFrom(o: JSONObject): AppSettings = AppSettings(
    theme = o.getString("theme"),
    // color_theme 为可选字段：旧备份缺失 → 默认 warm。
    color_theme = o.optString("color_theme", "warm"),
    default_currency = o.getString("default_currency"), locale = o.getString("locale"),
    financial_period_settings = FinancialPeriodSettings(
        o.getJSONObject("financial_period_settings").getInt("month_start_day")
    ),
    // 月预算为可选字段：旧备份缺失 → 0（未设置），行为不变。
    monthly_budget_minor = o.optLong("monthly_budget_minor", 0L).coerceAtLeast(0L),
    // 分类级月预算为可选字段：缺省空映射，正数才纳入。
    category_budgets = o.optJSONObject("category_budgets")?.let { obj ->
        buildMap {
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = obj.optLong(k, 0L)
                // Keys whose value is zero, negative or not a number (optLong falls back to 0) are
                // skipped.
                if (v > 0L) put(k, v)
            }
        }
    } ?: emptyMap(),
    schema_version = o.getInt("schema_version"),
    demo_seeded_at = o.optLongOrNull("demo_seeded_at")
)

private fun savingsGoalFrom(o: JSONObject): SavingsGoal = SavingsGoal(
    id = o.getString("id"), name = o.getString("name"),
    target_minor = o.getLong("target_minor"), account_id = o.getString("account_id"),
    currency = o.getString("currency"), icon = o.optString("icon", "target"),
    created_at = o.getLong("created_at"), updated_at = o.getLong("updated_at")
)

private fun savingsEntryFrom(o: JSONObject): SavingsEntry = SavingsEntry(
    id = o.getString("id"), goal_id = o.getString("goal_id"), amount_minor = o.getLong("amount_minor"),
    account_id = o.optStringOrNull("account_id"), occurred_at = o.getLong("occurred_at"),
    request_id = o.optStringOrNull("request_id"),
    created_at = o.getLong("created_at"), updated_at = o.getLong("updated_at"),
    deleted_at = o.optLongOrNull("deleted_at")
)

/**
 * The four core arrays and settings are required through get*; only the savings arrays may be
 * absent.
 */
private fun snapshotFrom(o: JSONObject): Snapshot = Snapshot(
    accounts = mapObjects(o.getJSONArray("accounts"), ::accountFrom),
    transactions = mapObjects(o.getJSONArray("transactions"), ::transactionFrom),
    categories = mapObjects(o.getJSONArray("categories"), ::categoryFrom),
    tags = mapObjects(o.getJSONArray("tags")) { Tag(it.getString("id"), it.getString("name"), it.getString("color")) },
    settings = settingsFrom(o.getJSONObject("settings")),
    // 储蓄目标 / 记录为可选字段：旧备份无此数组 → 空列表，向后兼容。
    savings_goals = o.optJSONArray("savings_goals")?.let { mapObjects(it, ::savingsGoalFrom) }.orEmpty(),
    savings_entries = o.optJSONArray("savings_entries")?.let { mapObjects(it, ::savingsEntryFrom) }.orEmpty()
)

/**
 * getJSONObject throws when an element is not an object, and the typed parse in parseBackup turns
 * that into a rejection.
 */
private fun <T> mapObjects(array: JSONArray, transform: (JSONObject) -> T): List<T> =
    (0 until array.length()).map { transform(array.getJSONObject(it)) }

/**
 * 判断一个 raw 值在数学意义上是否为整数（无小数分量）；缺省（null）视为通过。
 *
 * `org.json.JSONObject` 把 `1.5`、`1.0` 都解析成 Double；直接转 Long 会静默截断
 * （`1.5 → 1`），因此这里用 BigDecimal 判断是否带小数。
 */
private fun isIntegral(raw: Any?): Boolean = when {
    // A missing amount passes this check; the later getLong in the typed parse then rejects it.
    raw == null || raw === JSONObject.NULL -> true
    raw is Int || raw is Long || raw is Short || raw is Byte -> true
    // For example 1.0 gives scale 0 after stripping zeros and passes, 1.5 keeps scale 1 and fails,
    // and 1E+2 has scale -2 and passes.
    raw is Number -> runCatching {
        val bd = BigDecimal(raw.toString())
        // NaN or Infinity cannot build a BigDecimal; runCatching turns that failure into false.
        bd.stripTrailingZeros().scale() <= 0
    }.getOrDefault(false)
    else -> false
}

/**
 * 在解析为 [Snapshot]（会把小数静默截断）之前扫描原始 JSON，对每条记录的金额字段做整数校验。
 * 第一个非整数 raw 立即抛 [BackupRejectException]（整体拒绝，不部分恢复）。
 */
private fun requireIntegerMoney(data: JSONObject) {
    // Stops on the first bad record; label builds the message from the record's id or name, read
    // with optString.
    fun check(arr: JSONArray?, field: String, label: (JSONObject) -> String) {
        if (arr == null) return
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val raw = o.opt(field)
            if (!isIntegral(raw)) {
                throw BackupRejectException("${label(o)} 的 $field 不是整数分（$raw），已拒绝恢复。")
            }
        }
    }
    check(data.optJSONArray("transactions"), "amount_minor") { "交易 ${it.optString("id")}" }
    check(data.optJSONArray("accounts"), "opening_balance_minor") { "账户「${it.optString("name")}」" }
    check(data.optJSONArray("savings_goals"), "target_minor") { "攒钱目标「${it.optString("name")}」" }
    check(data.optJSONArray("savings_entries"), "amount_minor") { "攒钱记录 ${it.optString("id")}" }
    // Category budget values are checked here because settingsFrom would quietly drop or coerce
    // them afterwards.
    data.optJSONObject("settings")?.optJSONObject("category_budgets")?.let { map ->
        val keys = map.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val raw = map.opt(k)
            if (!isIntegral(raw)) throw BackupRejectException("分类预算「$k」的额度不是整数分（$raw），已拒绝恢复。")
        }
    }
}

/**
 * 解析备份文本并校验。抛 [BackupRejectException] 表示拒绝，
 * 调用方应保持当前数据不变。
 */
fun parseBackup(text: String): ParsedBackup {
    val root = try {
        JSONObject(text)
    } catch (e: JSONException) {
        throw BackupRejectException("这个文件不是有效的 JSON，读不出来。")
    }

    // A missing or non-numeric backup_version reads as -1 and is rejected; the message shows the
    // raw value.
    val backupVersion = root.optInt("backup_version", -1)
    if (backupVersion != BACKUP_VERSION) {
        throw BackupRejectException("备份格式版本是 ${root.opt("backup_version")}，本应用只认 v$BACKUP_VERSION。")
    }

    // A missing schema_version rejects the file; values up to 4, including older ones, continue to
    // migrateForRestore.
    val schemaVersion = root.optIntOrNull("schema_version")
        ?: throw BackupRejectException("备份缺少 schema_version，无法判断结构版本。")
    if (schemaVersion > 4) {
        throw BackupRejectException("这份备份来自更新的版本（结构 v$schemaVersion > 本机 v4），先升级应用再恢复。")
    }

    val data = root.optJSONObject("data")
        ?: throw BackupRejectException("备份里没有 data 段。")

    // 先校验金额字段的原始值为整数分：任何带小数的 raw（如 1.5 / 0.5）都直接拒绝，
    // 不让 snapshotFrom 里的 getLong 静默截断成"好看的整数"。
    requireIntegerMoney(data)

    val snapshot = try {
        snapshotFrom(data)
    } catch (e: Exception) {
        throw BackupRejectException("备份结构不完整：${e.message}")
    }

    val integrity = root.optJSONObject("integrity")
        ?: throw BackupRejectException("备份缺少完整性段。")
    val counts = integrity.optJSONObject("counts")
        ?: throw BackupRejectException("备份缺少条目计数。")

    // optInt reads a missing count as 0, so a file with no accounts still passes without an
    // accounts count.
    val countPairs = listOf(
        counts.optInt("accounts") to snapshot.accounts.size,
        counts.optInt("transactions") to snapshot.transactions.size,
        counts.optInt("categories") to snapshot.categories.size,
        counts.optInt("tags") to snapshot.tags.size
    ).toMutableList()
    if (counts.has("savings_goals")) countPairs += counts.optInt("savings_goals") to snapshot.savings_goals.size
    if (counts.has("savings_entries")) countPairs += counts.optInt("savings_entries") to snapshot.savings_entries.size
    if (countPairs.any { (expected, actual) -> expected != actual }) {
        throw BackupRejectException("备份的条目计数与实际内容不一致，可能已被改动，已拒绝恢复。")
    }

    val checksum = integrity.optString("checksum", "")
    // The checksum is recomputed from the parsed model, not from the raw data text. Any field the
    // parse drops or normalizes, such as a billing_day of 31, changes this value.
    val expected = checksumOf(snapshotJson(sortedSnapshot(snapshot)))
    // An empty or missing checksum is rejected outright, not compared.
    if (checksum.isEmpty() || checksum != expected) {
        throw BackupRejectException("校验和不匹配：这份备份文件被改动过或已经损坏，已拒绝恢复。")
    }

    // 单笔金额是整数分。
    for (t in snapshot.transactions) {
        // These checks run on the typed Long values after the checksum gate; each loop stops at
        // the first failing record.
        if (!Money.isMinorAmount(t.amount_minor)) {
            throw BackupRejectException("交易 ${t.id} 的金额不是整数分，已拒绝恢复。")
        }
    }
    for (a in snapshot.accounts) {
        if (!Money.isMinorAmount(a.opening_balance_minor)) {
            throw BackupRejectException("账户「${a.name}」的期初余额不是整数分，已拒绝恢复。")
        }
    }

    // 攒钱：目标金额必须是为正的整数分；记录金额是整数分即可。
    // 任何一条非法即整体拒绝。
    for (g in snapshot.savings_goals) {
        // A goal target must pass Money.isMinorAmount and be strictly positive, so a target of 0
        // is rejected.
        if (!Money.isMinorAmount(g.target_minor) || g.target_minor <= 0L) {
            throw BackupRejectException("攒钱目标「${g.name}」的金额不是有效的整数分，已拒绝恢复。")
        }
    }
    for (e in snapshot.savings_entries) {
        if (!Money.isMinorAmount(e.amount_minor)) {
            throw BackupRejectException("攒钱记录 ${e.id} 的金额不是整数分，已拒绝恢复。")
        }
    }

    // 完整性自检：把备份直接当一份完整账本跑结构自检。
    val issues = integrityIssues(snapshot.toFinanceData())
    val savingsIssues = savingsIntegrityIssues(snapshot)
    val allIssues = issues + savingsIssues
    if (allIssues.isNotEmpty()) {
        // Only the first issue's message is shown, even when several issues are found.
        throw BackupRejectException("备份自检未通过：${allIssues.first().message}")
    }

    // Only the returned snapshot is migrated; summarize counts records on the snapshot as it was
    // parsed.
    return ParsedBackup(snapshot = migrateForRestore(snapshot), summary = summarize(snapshot))
}

/**
 * 恢复前把备份快照迁移到当前 schema。比备份版本更新时
 * [migrateSnapshot] 抛出的提示转成 [BackupRejectException]，由调用方统一处理。
 */
private fun migrateForRestore(snapshot: Snapshot): Snapshot = try {
    // Only an IllegalStateException is converted; a BackupRejectException uses its message, or the
    // fixed text when that message is null.
    migrateSnapshot(snapshot)
} catch (e: IllegalStateException) {
    throw BackupRejectException(e.message
        ?: "这份备份的结构版本比本机更新，先升级应用再恢复。")
}

private fun summarize(snapshot: Snapshot): String {
    // Live transactions are those with no deleted_at; the total count still includes soft-deleted
    // ones.
    val live = snapshot.transactions.count { it.deleted_at == null }
    val savings = if (snapshot.savings_goals.isEmpty()) "" else " · 攒钱目标 ${snapshot.savings_goals.size} 个"
    return "账户 ${snapshot.accounts.size} 个 · 交易 ${snapshot.transactions.size} 笔（有效 $live 笔）" +
        "· 分类 ${snapshot.categories.size} 个 · 标签 ${snapshot.tags.size} 个$savings"
}

/** 生成备份文件名 tally-backup-YYYYMMDD-HHmm.tally。 */
fun backupFileName(atMillis: Long): String {
    // Locale.US keeps the digits ASCII; the time is formatted in the JVM default time zone, and HH
    // is a 24-hour clock.
    val fmt = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)
    return "tally-backup-${fmt.format(Date(atMillis))}.$BACKUP_EXTENSION"
}
