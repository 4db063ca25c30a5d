/*
 * Converts import metadata to and from JSON, collects the dedup keys already present, swaps the
 * placeholder merchant for a name taken from the note, and rolls imported transactions up into
 * per-batch summaries. Parsing rejects metadata without a batch_id or external_id, so those two
 * fields are never empty in parsed records. importBatches groups only transactions that carry
 * import_meta, keyed by batch_id.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

/** 导入交易的 payload 辅助 + 按批次聚合视图。 */

/** 导入交易的占位商户名。 */
const val IMPORT_PLACEHOLDER_MERCHANT = "导入账单"

fun importMetaToJson(meta: ImportMeta): JSONObject = JSONObject().apply {
    put("batch_id", meta.batch_id)
    put("batch_name", meta.batch_name)
    put("source", meta.source)
    put("external_id", meta.external_id)
    put("imported_at", meta.imported_at)
}

/**
 * Null input, or an empty batch_id or external_id, yields null; the other fields fall back to an
 * empty string or 0.
 */
fun importMetaFromJson(raw: JSONObject?): ImportMeta? {
    if (raw == null) return null
    val batchId = raw.optString("batch_id", "")
    val externalId = raw.optString("external_id", "")
    if (batchId.isEmpty() || externalId.isEmpty()) return null
    return ImportMeta(
        batch_id = batchId,
        batch_name = raw.optString("batch_name", ""),
        source = raw.optString("source", ""),
        external_id = externalId,
        imported_at = raw.optLong("imported_at", 0L),
    )
}

/** 交易里已登记的导入键集合。 */
fun importedExternalIds(transactions: List<Transaction>): Set<String> =
    transactions.mapNotNull { it.import_meta?.external_id }.toHashSet()

/**
 * 占位商户名的导入交易：取 note 中「 · 」之前的片段（最多 60 字符）当商户显示。
 * 例：导入账单 + note「微信 · 零钱」→ 商户「微信」。
 */
fun normalizedImportedMerchant(txn: Transaction): Transaction {
    if (txn.merchant != IMPORT_PLACEHOLDER_MERCHANT || txn.import_meta == null) return txn
    // When " · " is absent, substringBefore returns the whole note, so the full trimmed note
    // becomes the merchant; a blank note keeps the placeholder.
    val method = txn.note.substringBefore(" · ").trim()
    return if (method.isEmpty()) txn else txn.copy(merchant = method.take(60))
}

/** 按 batch_id 分组聚合导入交易 → 批次列表（新→旧）。 */
fun importBatches(transactions: List<Transaction>): List<ImportBatchSummary> {
    class Bucket(val meta: ImportMeta) {
        var count = 0
        var live = 0
        var income = 0L
        var expense = 0L
        var movesBalance = false
    }
    val buckets = LinkedHashMap<String, Bucket>()
    for (t in transactions) {
        val meta = t.import_meta ?: continue
        // The first transaction seen for a batch fixes its name, source and imported_at; later
        // rows only add to the counts.
        val bucket = buckets.getOrPut(meta.batch_id) { Bucket(meta) }
        bucket.count++ // count 含非存活的整批行数，与 live 子集分开
        if (t.live) {
            bucket.live++
            if (t.type == "income") bucket.income = Money.add(bucket.income, t.amount_minor)
            if (t.type == "expense") bucket.expense = Money.add(bucket.expense, t.amount_minor)
            if (t.affects_balance) bucket.movesBalance = true
        }
    }
    // The final sort is stable, so batches with equal imported_at keep first-seen order.
    return buckets.values.map { b ->
        ImportBatchSummary(
            batch_id = b.meta.batch_id,
            name = b.meta.batch_name.ifEmpty { ImportSource.labelOf(b.meta.source) },
            source = b.meta.source,
            count = b.count,
            live_count = b.live,
            income_minor = b.income,
            expense_minor = b.expense,
            imported_at = b.meta.imported_at,
            balance_neutral = !b.movesBalance,
        )
    }.sortedByDescending { it.imported_at }
}
