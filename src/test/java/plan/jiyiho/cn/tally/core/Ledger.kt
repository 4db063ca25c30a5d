/*
 * Shared fixture for the core tests: two CNY accounts, one tag, and a helper that fills in the
 * Transaction fields a test does not care about.
 */
package plan.jiyiho.cn.tally.core

/** 测试用的小账本：两个账户、默认分类、一个标签。 */
internal object Ledger {
    const val T0 = 1_767_225_600_000L // 2026-01-01 00:00 UTC

    val accounts = listOf(
        Account("a_cash", "现金", "cash", "CNY", 10_000L, null, true, true, null, T0, T0),
        Account("a_bank", "银行卡", "bank", "CNY", 500_000L, null, true, true, null, T0, T0),
    )
    val tags = listOf(Tag("t_trip", "旅行", "#7567C9"))

    /**
     * Defaults to the cash account, an empty note and a confirmed status; created and updated
     * times both equal the occurred time.
     */
    fun txn(
        id: String, type: String, amount: Long, at: Long, category: String? = null, account: String? = "a_cash",
        from: String? = null, to: String? = null, merchant: String = "", deletedAt: Long? = null,
        tags: List<String> = emptyList(),
    ) = Transaction(id, type, amount, at, category, account, from, to, merchant, "", tags, null, null,
        "confirmed", at, at, deletedAt)

    /**
     * Wraps the given rows with the fixed accounts, the default categories, the tag and the
     * default settings.
     */
    fun snapshot(transactions: List<Transaction>) =
        Snapshot(accounts, transactions, defaultCategories(), tags, DEFAULT_SETTINGS)
}
