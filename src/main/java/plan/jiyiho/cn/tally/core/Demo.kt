/*
 * Builds a complete sample Snapshot whose accounts, tags and transactions all carry the demo_ id
 * prefix. isDemoId later recognises those ids so the samples can be cleared.
 */
package plan.jiyiho.cn.tally.core

/** 示例账本：样例条目的 id 都以 demo_ 开头，清除样例时据此识别。 */
object Demo {
    private const val PREFIX = "demo_"

    fun isDemoId(id: String): Boolean = id.startsWith(PREFIX)

    /** 三个账户、三个标签和近几天的几笔样例流水；设置沿用传入的，只记下种子时刻。 */
    fun snapshot(now: Long, settings: AppSettings): Snapshot {
        // All three sample accounts use the settings' default currency and take now for both
        // timestamps; only the id, name, type and opening balance differ.
        fun account(id: String, name: String, type: String, opening: Long) =
            Account(PREFIX + id, name, type, settings.default_currency, opening, null, true, true, null, now, now)
        val accounts = listOf(
            account("cash", "现金钱包", "cash", 50_000L),
            account("debit", "招商储蓄卡", "bank", 1_200_000L),
            account("credit", "招商信用卡", "credit", 0L),
        )
        val tags = listOf(Tag(PREFIX + "tag_demo", "示例数据", "#85867F"), Tag(PREFIX + "tag_refund", "报销", "#C49A52"), Tag(PREFIX + "tag_trip", "旅行", "#7567C9"))
        val today = startOfDay(now)
        // Each sample is dated 12 hours after the start of the day daysAgo before today, tagged
        // tag_demo and confirmed. Account references get the prefix but category ids do not, so
        // isDemoId never matches a category.
        fun txn(n: Int, type: String, amount: Long, daysAgo: Int, category: String?, accountId: String?, merchant: String,
                from: String? = null, to: String? = null) = Transaction(
            PREFIX + "txn_$n", type, amount, addDays(today, -daysAgo) + 12 * 3_600_000L, category,
            accountId?.let { PREFIX + it }, from?.let { PREFIX + it }, to?.let { PREFIX + it }, merchant, "",
            listOf(PREFIX + "tag_demo"), null, null, "confirmed", now, now, null,
        )
        val transactions = listOf(
            txn(1, "income", 1_500_000L, 6, "cat_salary", "debit", ""),
            txn(2, "expense", 1_200L, 5, "cat_food_workday", "cash", "便利店早餐"),
            txn(3, "expense", 10_000L, 5, "cat_transit", "debit", "地铁充值"),
            txn(4, "expense", 3_500L, 4, "cat_food_workday", "credit", "午餐"),
            txn(5, "expense", 16_800L, 3, "cat_food_gather", "credit", "同事聚餐"),
            txn(6, "expense", 4_200L, 2, "cat_food", "cash", "晚餐"),
            txn(7, "expense", 39_900L, 1, "cat_shopping", "credit", "换季衣物"),
            txn(8, "repayment", 20_300L, 0, null, null, "信用卡还款", from = "debit", to = "credit"),
        )
        // Only demo_seeded_at changes in the settings, and the categories are the regular
        // defaults.
        return Snapshot(accounts, transactions, defaultCategories(), tags, settings.copy(demo_seeded_at = now))
    }
}
