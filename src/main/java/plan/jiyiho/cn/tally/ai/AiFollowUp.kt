/*
 * Works out which missing detail of an AI-built entry draft to ask about next, reads the user's
 * typed reply, and writes the chosen value back into the draft. question checks the account first,
 * then the category, then the merchant, and returns the first that applies. A field listed in
 * skipped is not asked again. match turns a free-text reply into a result, and apply copies a
 * chosen id or text into a new draft through copy. Archived accounts and categories (non-null
 * archived_at) are left out everywhere, and spokenAccount, mentions and spokenDayOffset are
 * separate text probes that share the same name and alias rules.
 */
package plan.jiyiho.cn.tally.ai

import java.util.Locale
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.Category

object AiFollowUp {

    /**
     * Caps the real choices only; the "not specified" or "use other" option is added afterwards,
     * so a question can show up to five options.
     */
    private const val MAX_OPTIONS = 4

    /**
     * Compared against the whole trimmed answer after lowercasing with Locale.ROOT, so "SKIP"
     * matches but "skip it" does not.
     */
    private val SKIP_WORDS = setOf("跳过", "不用", "不填", "先不指定", "不指定", "skip")

    // —— 支付渠道启发：“刷微信”是渠道而不是店名 ——
    // 命中即把这段话当成"用哪个账户付的"，而不是"位置/商户"。
    private val PAYMENT_WORDS = listOf(
        "微信", "支付宝", "花呗", "云闪付", "信用卡",
        "储蓄卡", "借记卡", "银行卡", "现金", "零钱",
    )

    // 去掉动词前缀后，已落在 PAYMENT_WORDS 里就是渠道词，不应当商户问。
    // “支付宝支付的 / 微信支付 / 银行卡支付 / 现金付款 / 微信付的款” 都是渠道+支付。
    private val PAYMENT_LEADS = listOf(
        "用的是", "用的", "走的是", "走的", "刷的是", "刷的", "通过",
        "使用", "用", "走", "刷",
    )
    /**
     * Both the leads and the tails are scanned with firstOrNull, so longer forms must come first:
     * otherwise "用的是微信" would lose only "用" and be left as "的是微信".
     */
    private val PAYMENT_TAILS = listOf("支付的", "付款的", "付的款", "付的", "支付", "付款")

    // 账户名末尾可去掉的后缀，去掉后得到简称。
    private val ACCOUNT_SUFFIXES = listOf(
        "零钱", "余额", "储蓄卡", "借记卡", "信用卡", "银行卡", "钱包", "账户", "卡",
    )

    fun question(
        draft: AiEntryDraft,
        categories: List<Category>,
        accounts: List<Account>,
        skipped: Set<AiFollowUpField> = emptySet(),
        hints: List<String> = emptyList(),
    ): AiFollowUpQuestion? {
        // 支付账户——按截图提示排序。
        if (AiFollowUpField.ACCOUNT !in skipped && draft.accountId == null) {
            val activeAccounts = accounts.filter { it.archived_at == null }
            // With no active accounts, the account question is not asked at all and control falls
            // through to the category check.
            if (activeAccounts.isNotEmpty()) {
                // Each account scores one point for every non-blank hint that contains its name or
                // is contained in it. The sort is stable, so ties keep their input order: with
                // hints ["微信"], "微信零钱" moves ahead of "招商银行".
                val ordered = activeAccounts.sortedByDescending { account ->
                    hints.count { hint ->
                        hint.isNotBlank() &&
                            (account.name.contains(hint) || hint.contains(account.name))
                    }
                }
                val options = ordered.take(MAX_OPTIONS).map { AiFollowUpOption(it.id, it.name) } +
                    AiFollowUpOption(null, "先不指定")
                // The wording depends on how many hints there are, not on how many accounts
                // matched them.
                val prompt = if (hints.size > 1) "截图里用了几个支付渠道，这笔记到哪个账户？" else "这笔记到哪个账户？"
                return AiFollowUpQuestion(AiFollowUpField.ACCOUNT, prompt, options)
            }
        }

        // 分类——模糊就问，但不是强制必填。
        val categoryById = categories.firstOrNull { it.id == draft.categoryId }
        if (
            AiFollowUpField.CATEGORY !in skipped &&
            (categoryById == null || isGeneric(categoryById))
        ) {
            val choices = categories
                .filter { it.archived_at == null && it.type == draft.type && !isGeneric(it) }
                .take(MAX_OPTIONS)
                .map { AiFollowUpOption(it.id, it.name) }
            // If every active category of this type is generic, nothing is asked and control falls
            // through to the merchant check.
            if (choices.isNotEmpty()) {
                return AiFollowUpQuestion(
                    field = AiFollowUpField.CATEGORY,
                    text = "这笔归到哪一类？",
                    options = choices + AiFollowUpOption(null, "就用其他"),
                )
            }
        }

        // 商户——只问支出
        if (
            AiFollowUpField.MERCHANT !in skipped &&
            draft.type == "expense" &&
            draft.merchant.isBlank()
        ) {
            return AiFollowUpQuestion(
                field = AiFollowUpField.MERCHANT,
                text = "要补个店名或用途吗？",
                options = listOf(AiFollowUpOption(null, "跳过")),
            )
        }

        // A null result means there is nothing left to ask.
        return null
    }

    fun apply(
        draft: AiEntryDraft,
        field: AiFollowUpField,
        value: String?,
        categories: List<Category>,
        accounts: List<Account>,
    ): AiEntryDraft {
        // For account and category, a null value and an id that does not resolve to an active
        // entry (for categories, also of the draft's type) both return the draft unchanged.
        return when (field) {
            AiFollowUpField.ACCOUNT -> {
                if (value == null) draft
                else {
                    val account = accounts.firstOrNull { it.id == value && it.archived_at == null }
                    if (account != null) draft.copy(accountId = account.id) else draft
                }
            }
            AiFollowUpField.CATEGORY -> {
                if (value == null) draft
                else {
                    val category = categories.firstOrNull {
                        it.id == value && it.archived_at == null && it.type == draft.type
                    }
                    if (category != null) {
                        draft.copy(categoryId = category.id, categoryPath = pathOf(categories, category))
                    } else {
                        draft
                    }
                }
            }
            // A null value still writes an empty merchant. Text is trimmed and cut to 40
            // characters.
            AiFollowUpField.MERCHANT -> draft.copy(merchant = (value ?: "").trim().take(40))
        }
    }

    fun match(
        field: AiFollowUpField,
        text: String,
        draft: AiEntryDraft,
        categories: List<Category>,
        accounts: List<Account>,
    ): AiFollowUpMatch {
        val answer = text.trim()
        // A skip word returns Skip for every field before any field-specific matching runs.
        if (answer.isEmpty()) return AiFollowUpMatch.NoMatch
        if (answer.lowercase(Locale.ROOT) in SKIP_WORDS) return AiFollowUpMatch.Skip
        if (field == AiFollowUpField.ACCOUNT) {
            return accountIdMatching(answer, accounts)?.let(AiFollowUpMatch::Value)
                ?: AiFollowUpMatch.NoMatch
        }
        // 位置/商户："刷微信""用的微信支付" 这往往是渠道不是店。
        // 说完整账户名就是那个账户；说渠道词就只补账户，不把渠道拼进位置。
        if (field == AiFollowUpField.MERCHANT) {
            accounts.firstOrNull { it.archived_at == null && it.name.trim() == answer }
                ?.let { return AiFollowUpMatch.UseAccount(it.id, it.name) }
            // The account id may be null when no account matches the keyword. Example: "用的微信支付"
            // loses the tail "支付" and then the lead "用的", leaving "微信".
            paymentKeyword(answer)?.let { keyword ->
                return AiFollowUpMatch.UseAccount(accountIdMatching(keyword, accounts), keyword)
            }
            // Any other short answer (20 characters or fewer) is taken as merchant text, but any
            // digit rejects it.
            if (answer.length <= 20 && !answer.any(Char::isDigit)) {
                return AiFollowUpMatch.Value(answer)
            }
            return AiFollowUpMatch.NoMatch
        }
        // Three passes run in order over active categories of the draft's type: exact name, answer
        // containing a name, then a name of 2 or more characters containing the answer. For
        // example, "午饭餐饮" reaches "餐饮" on the second pass.
        val pool = categories
            .filter { it.archived_at == null && it.type == draft.type }
            .map { it.id to it.name }
        pool.firstOrNull { it.second == answer }
            ?.let { return AiFollowUpMatch.Value(it.first) }
        pool.firstOrNull { it.second.isNotBlank() && answer.contains(it.second) }
            ?.let { return AiFollowUpMatch.Value(it.first) }
        pool.firstOrNull { it.second.length >= 2 && it.second.contains(answer) }
            ?.let { return AiFollowUpMatch.Value(it.first) }
        return AiFollowUpMatch.NoMatch
    }

    /** 账户名称识别：完整名、去后缀简称均参与匹配。 */
    private fun accountIdMatching(text: String, accounts: List<Account>): String? {
        // The first pass that finds anything wins, and within a pass the list order decides. In
        // the third pass a one-character reply such as "微" still matches "微信零钱".
        val candidates = accounts.filter { it.archived_at == null }
        candidates.firstOrNull { it.name == text }?.id?.let { return it }
        candidates.firstOrNull { it.name.isNotBlank() && text.contains(it.name) }?.id
            ?.let { return it }
        candidates.firstOrNull { it.name.length >= 2 && it.name.contains(text) }?.id
            ?.let { return it }
        // Catches replies that hold the short form plus other words, such as "招商银行付的" for
        // "招商银行储蓄卡", which none of the earlier passes match.
        candidates.firstOrNull {
            val alias = it.name.aliasOf()
            alias.length >= 2 && text.contains(alias)
        }?.id?.let { return it }
        return null
    }

    private fun paymentKeyword(raw: String): String? {
        var core = raw.trim().trim('，', ',', '。', '.', '！', '!', ' ')
        // At most one tail and then one lead are removed. The length guard keeps a bare "支付" from
        // being emptied. For example, "现金付款" becomes "现金".
        PAYMENT_TAILS.firstOrNull { core.length > it.length && core.endsWith(it) }
            ?.let { core = core.dropLast(it.length).trim() }
        PAYMENT_LEADS.firstOrNull { core.length > it.length && core.startsWith(it) }
            ?.let { core = core.removePrefix(it).trim() }
        // What remains must be 2 to 8 characters and appear exactly in PAYMENT_WORDS.
        if (core.length !in 2..8) return null
        return if (core.lowercase(Locale.ROOT) in PAYMENT_WORDS) core else null
    }

    /**
     * 文本里提到完整账户名即返回该账户；只提到简称时，
     * 仅当前面紧邻"用/走/刷/从/在/通过/付"或后面紧邻"付/扣/支付/扫码/转账/钱包"才算。
     */
    fun spokenAccount(text: String, accounts: List<Account>): Account? {
        val candidates = accounts.filter { it.archived_at == null }
        if (candidates.isEmpty()) return null
        candidates.firstOrNull { it.name.isNotBlank() && text.contains(it.name) }
            ?.let { return it }
        // The alias is recomputed below for the account found here.
        val account = candidates.firstOrNull {
            val alias = it.name.aliasOf()
            alias.length >= 2 && text.contains(alias)
        } ?: return null
        val alias = account.name.aliasOf()
        // Only the first occurrence of the alias is checked. The window reaches up to 3 characters
        // before it and 4 after. Example: "昨天用招商银行买咖啡" gives at=3 and before="昨天用", which contains
        // "用", so the account is returned.
        val at = text.indexOf(alias)
        val before = text.substring(maxOf(0, at - 3), at)
        val after = text.substring(minOf(text.length, at + alias.length), minOf(text.length, at + alias.length + 4))
        val usage = listOf("用", "走", "刷", "从", "在", "通过", "付")
        val paying = listOf("付", "扣", "支付", "扫码", "转账", "钱包")
        return if (usage.any(before::contains) || paying.any(after::contains)) account else null
    }

    /** 账户名去掉末尾后缀后的简称（"招商银行储蓄卡"→"招商银行"）。 */
    private fun String.aliasOf(): String {
        var name = this
        // Removes one suffix at most, the first in list order that fits, and only if at least two
        // characters remain: "微信零钱" becomes "微信".
        ACCOUNT_SUFFIXES.firstOrNull { name.length > it.length + 1 && name.endsWith(it) }
            ?.let { name = name.dropLast(it.length) }
        return name
    }

    /**
     * A category is generic if it has one of two fixed ids or if its name contains either written
     * form of "other".
     */
    fun isGeneric(category: Category): Boolean =
        category.id == "cat_other_expense" || category.id == "cat_other_income" ||
            "其他" in category.name || "其它" in category.name

    /** 提及了这个账户——完整名或简称。 */
    fun mentions(text: String, account: Account): Boolean {
        val name = account.name.trim()
        if (name.isEmpty()) return false
        if (name in text) return true
        val alias = name.aliasOf()
        // Unlike spokenAccount, a short-form mention here needs no neighbouring payment word.
        return alias.length >= 2 && alias in text
    }

    /** 按"前天/昨天/今天"（含韩语、日语、英语）说法返回往前推的天数，没提到则为 null。 */
    fun spokenDayOffset(text: String): Int? {
        val lower = text.lowercase(Locale.ROOT)
        // "前天" and "day before yesterday" are tested before the "yesterday" forms, because the
        // English phrase contains "yesterday". Only the English checks use the lowercased text.
        return when {
            "前天" in text || "그저께" in text || "おととい" in text ||
                "day before yesterday" in lower -> 2
            "昨天" in text || "昨日" in text || "어제" in text || "きのう" in text ||
                "yesterday" in lower -> 1
            "今天" in text || "今日" in text || "오늘" in text || "きょう" in text ||
                "today" in lower -> 0
            else -> null
        }
    }

    private fun pathOf(categories: List<Category>, category: Category): String {
        // Only one parent level is shown. A missing parent id, or one not found in the list, falls
        // back to the bare name.
        val parentId = category.parent_id ?: return category.name
        val parent = categories.firstOrNull { it.id == parentId } ?: return category.name
        return "${parent.name} / ${category.name}"
    }
}
