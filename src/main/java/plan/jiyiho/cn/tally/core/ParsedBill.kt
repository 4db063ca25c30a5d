/*
 * Holds one bill-parse result and derives its income and expense totals by summing matching rows
 * with Money.add.
 */
package plan.jiyiho.cn.tally.core

/**
 * 一次解析的结果：导入行 + 丢弃/重复计数 + 识别到的方法 + 时间跨度。
 */
public data class ParsedBill(
    val source: ImportSource,
    val rows: List<ImportedBillRow>,
    val skipped_count: Int,
    val duplicate_count: Int,
    val methods: List<ImportMethod>,
    val first_at: Long?,
    val last_at: Long?,
) {
    /**
     * Recomputed on every access; rows typed neither income nor expense count toward neither
     * total.
     */
    public val income_minor: Long get() = rows.filter { it.type == "income" }.fold(0L) { acc, r -> Money.add(acc, r.amount_minor) }
    public val expense_minor: Long get() = rows.filter { it.type == "expense" }.fold(0L) { acc, r -> Money.add(acc, r.amount_minor) }
}
