/*
 * Predicts, from the user's own confirmed ledger history, the category, merchant name and account
 * for an incoming payment notification, and writes no data. A Memory snapshot filters history
 * once, keeping live, confirmed, non-placeholder entries from the past year, newest first.
 * currentMemory caches that snapshot by list reference. predictCategory tries a merchant tier (an
 * exact amount match, then a majority vote) before falling back to a same-amount tier.
 * predictMerchant and pickAccountId reuse the same amount pool and merchant matching, and each
 * predictor returns null when a count, share or tie check fails.
 */
package plan.jiyiho.cn.tally.notify

import java.util.Locale
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Transaction

/**
 * 自动记账偏好：从用户已确认的记账记录（[Memory]）里预测支付通知对应的分类、商户名和记至哪个账户。
 *
 * 只读交易流水里既有的 category_id / account_id / merchant，不写任何数据。
 * 各档门槛任一不满足即不预测（返回 null），多数优先的投票更抗随机错误标签。
 */
object AutoPreference {

    // 学习窗口：只学一年内的记录
    private const val WINDOW_MS = 365L * 24 * 3600 * 1000
    // 商户档门槛：至少 2 笔、且 60% 一致才认
    private const val MERCHANT_MIN_COUNT = 2
    /**
     * Share checks are inclusive: 3 matching votes out of 5 is exactly 0.6 and passes.
     */
    private const val MERCHANT_MIN_SHARE = 0.6
    // 同金额档门槛：至少 3 笔、且 75% 一致才认
    private const val AMOUNT_MIN_COUNT = 3
    /**
     * 3 of 4 votes is exactly 0.75 and passes, while 3 of 5 (0.6) fails.
     */
    private const val AMOUNT_MIN_SHARE = 0.75
    // 商户反查门槛：同金额的近期历史里已有 ≥3 笔某商户才据此回填它。
    private const val MIN_MERCHANT_MATCH = 3
    // 习惯账户门槛：同商户 ≥3 笔记到同一账户才认。
    private const val HABIT_MIN_COUNT = 3

    /**
     * 学习用的近期记录：未删除、已确认、近一年内、且不是导入占位笔，按发生时间倒序。
     */
    class Memory(history: List<Transaction>, now: Long) {
        /**
         * Entries dated after now are dropped by the window check, and the newest-first sort lets
         * firstOrNull callers pick the most recent match.
         */
        internal val recent: List<Transaction> = history
            .asSequence()
            .filter { it.deleted_at == null }
            .filter { it.status == "confirmed" }
            .filter { it.occurred_at <= now && now - it.occurred_at <= WINDOW_MS }
            .filterNot { isImportPlaceholder(it) }  // 导入占位笔不是学习证据
            .sortedByDescending { it.occurred_at }
            .toList()
    }

    /**
     * 导入占位笔：带 import_meta、商户为"导入账单"且备注为空。
     */
    private fun isImportPlaceholder(txn: Transaction): Boolean =
        txn.import_meta != null &&
            txn.merchant.trim() == "导入账单" &&
            txn.note.isBlank()

    /**
     * Builds a fresh snapshot on every call and caches nothing; passing now pins the end of the
     * one-year window.
     */
    fun memoryOf(history: List<Transaction>, now: Long = System.currentTimeMillis()): Memory = Memory(history, now)

    // 缓存按流水列表引用复用：同一份列表引用即命中，只重算一次预处理。
    private var cachedSource: List<Transaction>? = null
    private var cachedMemory: Memory? = null

    /**
     * A cache hit only needs the same list reference, and content is not compared. The snapshot,
     * with the time captured when it was built, is reused until a different list reference
     * arrives.
     */
    fun currentMemory(history: List<Transaction>): Memory {
        if (cachedSource !== history || cachedMemory == null) {
            cachedSource = history
            cachedMemory = Memory(history, System.currentTimeMillis())
        }
        return cachedMemory!!
    }

    /**
     * 返回 null 表示不能判定。
     */
    fun predictCategory(
        memory: Memory,
        merchant: String,
        appLabel: String,
        type: String,
        amountMinor: Long,
        accountId: String?,
        categories: List<Category>
    ): Category? {
        // Only expense and income are predicted; any other type returns null before history is
        // read.
        if (type != "expense" && type != "income") return null
        // Keyed by id, so lookups drop votes for archived categories or categories of the other
        // type.
        val activeCats = categories.filter { it.archived_at == null && it.type == type }
            .associateBy { it.id }
        if (activeCats.isEmpty()) return null

        // 商户档：同商户 ≥2 笔且 ≥60% 一致才命中
        val key = merchantKey(merchant)
        // The merchant tier is skipped for keys under 2 characters, for generic payment words, and
        // when the merchant equals the notifying app's label.
        if (key.length >= 2 && key !in GENERIC_MERCHANTS && key != merchantKey(appLabel)) {
            val merchantPool = memory.recent.filter {
                it.type == type && sameMerchant(merchantKey(it.merchant), key)
            }
            // 精准级：同商户 + 同金额历史出现过 → 采信最近那笔的分类。
            if (amountMinor > 0) {
                // Since recent is newest first, this takes the latest entry with the same merchant
                // and the same amount. If that entry's category is inactive, the lookup yields
                // null and control falls through to the vote.
                merchantPool.firstOrNull { it.amount_minor == amountMinor }
                    ?.category_id?.let { activeCats[it] }?.let { return it }
            }
            dominant(merchantPool, activeCats, MERCHANT_MIN_COUNT, MERCHANT_MIN_SHARE)?.let { return it }
        }

        // 同金额档：同金额（同账户够数时优先）≥3 笔且 ≥75% 一致才命中。占位笔已由 recent 滤掉。
        val amountPool = amountPool(memory, type, amountMinor, accountId)
        // Reached when the merchant tier is skipped or gives no result; for a nonpositive amount
        // the pool is empty, so this returns null.
        return dominant(amountPool, activeCats, AMOUNT_MIN_COUNT, AMOUNT_MIN_SHARE)
    }

    /**
     * 商户名反查：通知里没有可用商户时，从近一年内同金额的已确认记录里数有名字的笔，
     * ≥3 笔同名且无并列、≥75% 一致才回填；商户名只来自用户记过的记录。
     */
    fun predictMerchant(
        memory: Memory,
        type: String,
        amountMinor: Long,
        accountId: String?,
        fallback: String,
    ): String? {
        // The lookup only runs when fallback is unusable, that is, too short or generic.
        val key = merchantKey(fallback)
        // 已有可用商户就不反查；同占位词过滤口径。
        if (key.length >= 2 && key !in GENERIC_MERCHANTS) return null
        val inPool = amountPool(memory, type, amountMinor, accountId)
        // Short or generic merchant names are discarded before counting, so the share is measured
        // over named entries only.
        val named = inPool.filter { tx -> merchantKey(tx.merchant).let { it.length >= 2 && it !in GENERIC_MERCHANTS } }
        if (named.size < MIN_MERCHANT_MATCH) return null
        val counts = named.groupingBy { merchantKey(it.merchant) }.eachCount()
        val top = counts.maxByOrNull { it.value } ?: return null
        // A tie for first place yields null. For example, names A,A,A,B give A 3 of 4 = 0.75 and
        // pass, while A,A,A,B,B give 0.6 and fail.
        if (counts.values.count { it == top.value } > 1) return null
        if (top.value < MIN_MERCHANT_MATCH) return null
        if (top.value.toDouble() / named.size < AMOUNT_MIN_SHARE) return null
        // 命中 → 取一笔原样商户名
        return named.first { merchantKey(it.merchant) == top.key }.merchant.trim()
    }

    /**
     * Narrows to the given account only when that leaves at least 3 entries. For example, 5
     * same-amount matches with only 2 on the account fall back to all 5.
     */
    private fun amountPool(
        memory: Memory, type: String, amountMinor: Long, accountId: String?,
    ): List<Transaction> {
        if (amountMinor <= 0) return emptyList()
        val amountAll = memory.recent.filter { it.type == type && it.amount_minor == amountMinor }
        return if (accountId != null) {
            amountAll.filter { it.account_id == accountId }.takeIf { it.size >= AMOUNT_MIN_COUNT } ?: amountAll
        } else {
            amountAll
        }
    }

    /**
     * 从账户候选词（[AutoDraft.accountHints]）反查真实账户 id：先认名字完整相等（忽略大小写），
     * 再认包含候选词的最短账户名；最短名并列时按同商户习惯挑，仍不定则取第一个。
     * 候选词为空或都撞不上时按同商户习惯账户。
     *
     * [hints] 只认去空白后 ≥2 字的候选词。
     */
    fun pickAccountId(hints: List<String>, accounts: List<Account>, merchant: String, type: String, memory: Memory): String? {
        // With no accounts there is nothing to pick, not even by habit.
        if (accounts.isEmpty()) return null
        // Hints are trimmed and deduplicated, and only those of at least 2 characters are kept.
        val nonempty = hints.map { it.trim() }.filter { it.length >= 2 }.distinct()
        if (nonempty.isEmpty()) return habitAccountId(accounts, merchant, type, memory)
        // 名字完整相等优先。
        accounts.firstOrNull { account -> nonempty.any { hint -> hint.equals(account.name.trim(), ignoreCase = true) } }
            ?.let { return it.id }
        // 名字包含候选词：取最短名；并列时按习惯选，仍不定取第一个。
        val partial = accounts.filter { account ->
            val name = account.name.trim()
            // Account names shorter than 2 characters never match by containment.
            name.length >= 2 && nonempty.any { hint -> name.contains(hint, ignoreCase = true) }
        }
        if (partial.isNotEmpty()) {
            // Example: matches with name lengths 4, 6 and 4 tie at 4. Habit among those two
            // accounts decides, otherwise the earlier one in the accounts order wins.
            val shortest = partial.minOf { it.name.trim().length }
            return partial.filter { it.name.trim().length == shortest }
                .let { tied -> tied.singleOrNull()?.id ?: habitAccountId(tied, merchant, type, memory) ?: tied[0].id }
        }
        // 候选词都撞不上 → 按同商户习惯账户。
        return habitAccountId(accounts, merchant, type, memory)
    }

    /**
     * 习惯账户：同类型、同商户的近期记录里 ≥[HABIT_MIN_COUNT] 笔记到 pool 中同一账户，
     * 且无并列 → 该账户。
     */
    private fun habitAccountId(pool: List<Account>, merchant: String, type: String, memory: Memory): String? {
        val key = merchantKey(merchant)
        if (key.length < 2 || key in GENERIC_MERCHANTS) return null
        // Only entries booked to accounts in pool are counted, so a tie-break call limits habit to
        // the tied accounts.
        val ids = pool.mapTo(HashSet()) { it.id }
        val counts = memory.recent.asSequence()
            .filter { it.type == type && it.account_id?.let(ids::contains) == true }
            .filter { sameMerchant(merchantKey(it.merchant), key) }
            .groupingBy { it.account_id!! }
            .eachCount()
        val top = counts.maxByOrNull { it.value } ?: return null
        // Returns null when the top count is below 3 or when two accounts share the top count.
        if (top.value < HABIT_MIN_COUNT) return null
        if (counts.values.count { it == top.value } > 1) return null
        return top.key
    }

    /**
     * 分类猜测结果；fromHistory 表示来自历史记录学习，而非关键词兜底。
     */
    class CategoryGuess(val category: Category, val fromHistory: Boolean)

    /**
     * 先按历史记录预测分类，否则走 [AutoCategory.infer] 关键词兜底。
     */
    fun bestCategoryGuess(
        draft: AutoDraft, accountId: String?, history: List<Transaction>, categories: List<Category>,
    ): CategoryGuess? {
        /**
         * A history-based prediction wins; the keyword fallback runs only when it returns null.
         */
        predictCategory(currentMemory(history), draft.merchant, draft.appLabel, draft.type, draft.amountMinor, accountId, categories)
            ?.let { return CategoryGuess(it, true) }
        return AutoCategory.infer(draft, categories)?.let { CategoryGuess(it, false) }
    }

    /**
     * Same result as bestCategoryGuess, without the origin flag.
     */
    fun bestCategory(
        draft: AutoDraft, accountId: String?, history: List<Transaction>, categories: List<Category>,
    ): Category? = bestCategoryGuess(draft, accountId, history, categories)?.category

    /**
     * 多数优先：至少 minCount 笔且占比 ≥ minShare 才确认。category_id 不在 active 里的
     * （已归档或类型不符）跳过；平票不判。
     */
    private fun dominant(
        items: List<Transaction>,
        active: Map<String, Category>,
        minCount: Int,
        minShare: Double,
    ): Category? {
        // Votes whose category is missing, archived or of the other type are dropped first. Both
        // minCount and the share are then measured over the surviving votes.
        val cats = items.mapNotNull { tx -> tx.category_id?.let { active[it] } }
        if (cats.size < minCount) return null
        val grouped = cats.groupingBy { it.id }.eachCount()
        val top = grouped.maxByOrNull { it.value } ?: return null
        // A tie at the top returns null rather than picking one of the tied categories.
        if (grouped.values.count { it == top.value } > 1) return null
        if (top.value < minCount) return null
        if (top.value.toDouble() / cats.size < minShare) return null
        return active[top.key]
    }

    /**
     * Matches ASCII whitespace and the full-width ideographic space.
     */
    private val SPACE = Regex("[\\s　]+")

    /**
     * Produces a key that ignores case and spacing: the name is trimmed, lowercased with
     * Locale.ROOT, and all whitespace is removed.
     */
    private fun merchantKey(raw: String): String =
        raw.trim().lowercase(Locale.ROOT).replace(SPACE, "")

    /**
     * 商户名互相包含才算"同一商户"："XX超市浦明路店" ↔ "XX超市"。≥3 字护栏：
     * 较短一方不足 3 字时只认完全相等。
     */
    private fun sameMerchant(a: String, b: String): Boolean {
        // Empty keys never match, not even each other.
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true
        // Containment only counts when the shorter key has at least 3 characters; two-character
        // keys must be exactly equal.
        if (minOf(a.length, b.length) < MIN_MERCHANT_MATCH) return false
        return a.contains(b) || b.contains(a)
    }

    // 支付渠道、卡种与动作类泛称，不算具体商户。
    private val GENERIC_MERCHANTS = setOf(
        "支付宝", "alipay",
        "微信", "微信支付", "wechat", "weixin",
        "财付通", "云闪付", "银联",
        "银行卡", "储蓄卡", "信用卡", "银行",
        "消费", "付款", "收款", "转账",

        "二维码", "扫码", "付款码",
        "余额", "零钱", "账单", "导入账单",
    )
}
