/*
 * Turns one free-text or screenshot bookkeeping request into a reviewable draft by way of a
 * language model whose output is held to a grammar. `build` filters out archived entries and
 * numbers the remaining categories and accounts as c1.., a1... It then writes that grammar and a
 * system prompt around these aliases and keeps the alias maps. A plan can therefore only read
 * output produced under its own grammar and prompt. `interpret` parses the model's pipe-separated
 * line and prefers code-read screenshot facts and the user's own words over the model's choices,
 * returning `Failed` when the type or amount cannot be settled. `preview` is a lenient partial
 * read of the same line.
 */
package plan.jiyiho.cn.tally.ai

import java.math.BigDecimal
import java.util.Calendar
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.notify.AutoCategory

/**
 * 一句话记账的整套"计划"：语法、提示词、编号表和对模型输出的校验都在这里。
 *
 * 语法把分类和账户限定为编号：模型只能选见过的编号，选不对就是 UNKNOWN_CATEGORY / BAD_OUTPUT。
 */
class AiEntryPlan private constructor(
    private val categories: List<Category>,
    private val catByAlias: Map<String, Category>,
    private val accByAlias: Map<String, Account>,
    val grammar: String,
    val system: String,
) {
    /**
     * 把模型这一行输出整理成可审核的草稿。[facts] 非空表示这是截图线：金额、日期、分类和账户
     * 优先用代码从截图文字里读出的结果。
     */
    fun interpret(
        raw: String,
        currency: String,
        now: Long,
        fallbackAccountId: String?,
        evidence: String? = null,
        facts: ScreenshotBill.Facts? = null,
        /** 用户这轮说的话；用来核对账户、分类、日期、商户和备注。 */
        userText: String? = null,
        /** 上一张草稿；有它时商户和备注不再要求出现在用户原话里。 */
        previous: AiEntryDraft? = null,
    ): AiEntryOutcome {
        // Without a closing tag, `substringAfterLast` would return the whole text, so field-like
        // words inside unfinished thinking would be parsed as the answer.
        if (raw.contains("<think>") && !raw.contains("</think>")) {
            return AiEntryOutcome.Failed(AiEntryFailure.BAD_OUTPUT, raw)
        }
        // 思考模型把思考写成标签包在答案前面：只认标签之后，字段名出现在思考里不能算答案。
        val parsed = fields(raw.substringAfterLast("</think>"))
        // Empty means no key=value pair matched at all, for example plain prose with no fields.
        if (parsed.isEmpty()) return AiEntryOutcome.Failed(AiEntryFailure.BAD_OUTPUT, raw)

        // 类型先定「支出/收入/none」；none 只在截图线的语法里出现（模型判定没有付款金额）
        val typeText = parsed["type"]?.trim()?.lowercase()
        // Matching is trimmed and lower-cased, so "Expense" is accepted; every other value ends
        // the call early.
        val type = when (typeText) {
            "expense", "支出" -> "expense"
            "income", "收入" -> "income"
            "none" -> return AiEntryOutcome.Failed(AiEntryFailure.NO_AMOUNT_IN_SHOT, raw)
            else -> return AiEntryOutcome.Failed(AiEntryFailure.BAD_OUTPUT, raw)
        }

        // 截图线的账户：只有一个支付渠道提示时，按名字对上账户
        var account: Account? = null
        // `singleOrNull` gives null for zero hints or for two or more, so a combined payment never
        // picks an account here; otherwise the first account in alias order whose name contains
        // the hint wins.
        val onlyHint = facts?.paymentHints?.singleOrNull()
        if (onlyHint != null) account = accByAlias.values.firstOrNull { it.name.contains(onlyHint) }
        // The model's alias must exist in this plan; when the user spoke, the account is kept only
        // if `AiFollowUp.mentions` accepts it.
        val modelAccount = parsed["account"]?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("none", true) && it != "-" }
            ?.let { accByAlias[it] }
            ?.takeIf { userText == null || AiFollowUp.mentions(userText, it) }
        // Precedence: an account spoken in the user text wins, then the screenshot hint. The
        // model's account is used only when neither matched and `facts` is null, so on the
        // screenshot path it is never used.
        userText?.let { AiFollowUp.spokenAccount(it, accByAlias.values.toList()) }
            ?.let { account = it }
            ?: run { if (account == null && facts == null) account = modelAccount }
        // Currency follows the chosen account, otherwise the caller's default.
        val currency2 = account?.currency ?: currency

        // 金额：截图线优先用代码读到的金额原串；否则模型的金额必须在截图文字里出现过
        val modelMoney = Money.parseInput(parsed["amount"].orEmpty().filter { it.isDigit() || it == '.' }, currency2)
            as? Money.Parsed.Ok
        // Screenshot amount text wins. On the text path the model's amount is used as is. On the
        // screenshot path it is used only if the same value appears in the evidence, e.g. model
        // 7.49 needs a "7.49" token.
        val regex = facts?.amountText?.let { Money.parseInput(it, currency2) as? Money.Parsed.Ok }
            ?: if (facts == null) modelMoney
            else modelMoney?.takeIf { evidence != null && evidenceHasAmount(evidence, it.minor) }
        // Which failure is reported depends only on whether this is the screenshot path.
        val money = regex ?: return AiEntryOutcome.Failed(
            if (facts != null) AiEntryFailure.NO_AMOUNT_IN_SHOT else AiEntryFailure.NO_AMOUNT, raw,
        )

        // 分类：文本线先按用户原话识别，截图线先按截图文字的平台/关键词映射；
        // 都没有结果时才用模型选的编号，类型不符的丢弃，最后回退到"其他"类。
        var category = if (facts == null && userText != null) {
            AutoCategory.resolveText(type, userText, categories)?.category
        } else null
        // A screenshot mapping overrides everything; the model's alias is consulted only when
        // neither the text nor the screenshot produced a category.
        val shotCategory = if (facts != null) evidence?.let { categoryForEvidence(type, it) } else null
        if (shotCategory != null) {
            category = shotCategory
        } else if (category == null) {
            category = parsed["category"]?.trim()?.let { catByAlias[it] }
        }
        // A type mismatch clears even a code-resolved category, sending it to the fallback below.
        if (category != null && category.type != type) category = null
        if (category == null) category = fallbackCategory(type)
        // `UNKNOWN_CATEGORY` is reached only when no fallback category of this type exists.
        val tidy = category ?: return AiEntryOutcome.Failed(AiEntryFailure.UNKNOWN_CATEGORY, raw)
        // 截图线的日期：代码从截图正文抽的优先（晚于现在一天以上按读错处理，改用 day 偏移）
        val date = if (facts != null && facts.hasDate) {
            val cal = Calendar.getInstance()
            cal.clear()
            // `clear()` zeroes milliseconds and the other fields first, so the result is exactly
            // 12:00:00 local time; the facts month is 1-based while `Calendar` expects 0-based.
            cal.set(facts.year!!, facts.month!! - 1, facts.dayOfMonth!!, 12, 0, 0)
            // A date more than 24 h after now is dropped: with now at the 5th 10:00, the 6th at
            // noon is 26 h ahead and falls back to the day offset.
            cal.timeInMillis.takeIf { it <= now + 86_400_000L }
        } else null
        // Fallback date is now minus a day offset, keeping the current time of day. A spoken
        // offset wins; otherwise only the first character of the model's day field counts and it
        // must be 0..7, e.g. day=2 gives two days ago, while a missing or bad value gives 0.
        val occurredAt = date ?: Calendar.getInstance().apply {
            timeInMillis = now
            val day = userText?.let { AiFollowUp.spokenDayOffset(it) }
                ?: parsed["day"]?.trim()?.firstOrNull()?.digitToIntOrNull()
                    ?.takeIf { it in 0..7 } ?: 0
            add(Calendar.DAY_OF_YEAR, -day)
        }.timeInMillis
        // 商户和备注只留用户原话里出现过的；没有用户原话或有上一张草稿时不限。
        val containedInText = { value: String ->
            value.isEmpty() || userText == null || previous != null ||
                userText.contains(value, ignoreCase = true)
        }
        // A screenshot merchant wins over the model's, but both must pass the same containment
        // check, otherwise the merchant becomes empty.
        val merchant = (facts?.merchant?.takeIf { it.isNotBlank() } ?: clean(parsed["merchant"], 40))
            .takeIf(containedInText) ?: ""
        val note = clean(parsed["note"], 120).takeIf(containedInText) ?: ""
        // With no matched account, the fallback is used on the text path or when the screenshot
        // showed no payment hints. Hints that matched nothing, or several hints, leave it null.
        val accountId = account?.id
            ?: if (facts == null || facts.paymentHints.isEmpty()) fallbackAccountId else null
        return AiEntryOutcome.Draft(
            AiEntryDraft(
                type = type,
                amountMinor = money.minor,
                categoryId = tidy.id,
                categoryPath = pathOf(tidy),
                accountId = accountId,
                occurredAt = occurredAt,
                merchant = merchant,
                note = note,
            ),
        )
    }

    /** 预览模型这一行：金额或分类还没凑齐也能返回已认出的部分。 */
    fun preview(raw: String, currency: String): AiEntryPreview? {
        // Unlike `interpret`, this does no think-tag check, uses no facts and ignores day and
        // note.
        val parsed = fields(raw.substringAfterLast("</think>"))
        if (parsed.isEmpty()) return null
        val type = when (parsed["type"]?.trim()?.lowercase()) {
            "expense", "支出" -> "expense"
            "income", "收入" -> "income"
            else -> return null
        }
        // There is no user-text mention check here, so any valid alias is shown.
        val account = parsed["account"]?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("none", true) && it != "-" }
            ?.let { accByAlias[it] }
        val currency2 = account?.currency ?: currency
        val money = Money.parseInput(parsed["amount"].orEmpty().filter { it.isDigit() || it == '.' }, currency2)
            as? Money.Parsed.Ok
        return AiEntryPreview(
            type = type,
            currency = currency2,
            amountMinor = money?.minor,
            amountText = parsed["amount"]?.filter { it.isDigit() || it == '.' }?.ifBlank { null },
            categoryPath = parsed["category"]?.trim()?.let { catByAlias[it] }?.let(::pathOf),
            accountName = account?.name,
            merchant = clean(parsed["merchant"], 40).ifBlank { null },
        )
    }

    /** 同类型下 id 为 cat_other_<type> 或名字带「其他/其它」的第一个分类。 */
    private fun fallbackCategory(type: String): Category? = categories.firstOrNull {
        // List order decides the winner: the first category matching either the id or a name
        // containing one of the two words.
        it.type == type && (it.id == "cat_other_$type" || it.name.contains("其他") || it.name.contains("其它"))
    }

    /** 截图文字按平台、再按关键词映射到现存分类；映射到"其他"类时不算。 */
    private fun categoryForEvidence(type: String, evidence: String): Category? {
        // A platform hint is tried before a keyword hint.
        val id = AutoCategory.platformHint(type, evidence)
            ?: AutoCategory.keywordHint(type, evidence)
            ?: return null
        // Returning null for the two catch-all ids lets `interpret` fall through to the model's
        // category instead.
        if (id == "cat_other_expense" || id == "cat_other_income") return null
        return categories.firstOrNull { it.id == id && it.type == type }
    }

    /** 只有截图文字里出现同一金额的 token 时才返回 true。 */
    private fun evidenceHasAmount(evidence: String, minor: Long): Boolean {
        // Minor units are read as two decimal places: 749 becomes 7.49 and 8000 becomes 80. Both
        // sides are stripped of trailing zeros so scales match in `equals`.
        val expected = BigDecimal.valueOf(minor).movePointLeft(2).stripTrailingZeros()
        // Tokens are taken from the normalized text and commas removed, so "1,234.50" matches
        // minor 123450; a parse failure counts as no match.
        return AiEntryPlan.AMOUNT_TOKEN.findAll(ScreenshotBill.normalize(evidence)).any { match ->
            runCatching { BigDecimal(match.value.replace(",", "")).stripTrailingZeros() == expected }
                .getOrDefault(false)
        }
    }

    /**
     * Only one parent level is shown, as "Parent / Child"; an unknown parent id leaves just the
     * name.
     */
    private fun pathOf(category: Category): String {
        val parent = category.parent_id?.let { pid -> categories.firstOrNull { it.id == pid } }
        return parent?.let { "${it.name} / ${category.name}" } ?: category.name
    }

    private fun fields(body: String): Map<String, String> {
        val map = HashMap<String, String>()
        // `putIfAbsent` keeps the first occurrence of each key; a value stops at a pipe or line
        // break, so "type=expense|amount=86" gives two entries.
        for (match in FIELD.findAll(body)) map.putIfAbsent(match.groupValues[1], match.groupValues[2])
        return map
    }

    companion object {
        private val FIELD = Regex("(type|amount|category|account|day|merchant|note)\\s*=\\s*([^|\\n\\r]*)")
        // 截图文字里的金额：可带千分位逗号，最多两位小数
        private val AMOUNT_TOKEN = Regex("\\d[\\d,]*(?:\\.\\d{1,2})?")

        /**
         * Returns null when no active expense or income category remains; an empty account list is
         * allowed.
         */
        fun build(
            categories: List<Category>, accounts: List<Account>,
            /** 截图线：type 允许 none，并换用截图的系统提示词 */
            fromShot: Boolean = false,
        ): AiEntryPlan? {
            val categories = categories
                .filter { it.archived_at == null && (it.type == "expense" || it.type == "income") }
            if (categories.isEmpty()) return null
            // Aliases are 1-based positions in the filtered list, so they shift whenever a
            // category is added, archived or reordered.
            val catByAlias = categories.mapIndexed { i, c -> "c${i + 1}" to c }.toMap(LinkedHashMap())
            val activeAccounts = accounts.filter { it.archived_at == null }
            val accByAlias = activeAccounts.mapIndexed { i, a -> "a${i + 1}" to a }.toMap(LinkedHashMap())

            val catRule = catByAlias.keys.joinToString(" | ") { "\"$it\"" }
            // With no active accounts the only allowed account value is "none".
            val accRule = if (accByAlias.isEmpty()) "\"none\"" else accByAlias.keys.joinToString(" | ") { "\"$it\"" }
            val grammar = buildString {
                append("root ::= \"type=\" type \"|amount=\" amount ")
                append("\"|category=\" category \"|account=\" account ")
                append("\"|day=\" day \"|merchant=\" text \"|note=\" text\n")
                if (fromShot) {
                    append("type ::= \"expense\" | \"income\" | \"none\"\n")
                } else {
                    append("type ::= \"expense\" | \"income\"\n")
                }
                // 金额整数最多 7 位，小数最多 2 位
                append("amount ::= digit digit? digit? digit? digit? digit? digit? (\".\" digit digit?)?\n")
                append("digit ::= [0-9]\n")
                append("category ::= $catRule\n")
                append("account ::= $accRule\n")
                append("day ::= [0-7]\n")
                // The grammar limits merchant and note to 32 characters.
                append("text ::= [^|\\n]{0,32}\n")
            }
            val system = if (fromShot) shotSystemPrompt(catByAlias, accByAlias) else systemPrompt(catByAlias, accByAlias)
            return AiEntryPlan(categories, catByAlias, accByAlias, grammar, system)
        }

        /**
         * The user text is trimmed and cut to 500 characters; the previous draft is summarised by
         * type, amount and category path only.
         */
        fun userPrompt(text: String, previous: AiEntryDraft?): String {
            return buildString {
                append("用户说：")
                append(text.trim().take(500))
                append('\n')
                if (previous != null) {
                    append("上一张草稿：type=")
                    append(previous.type)
                    append("|amount=")
                    append(Money.toInputString(previous.amountMinor))
                    append("|category=")
                    append(previous.categoryPath)
                    append("；这句话如果是补充或修改，请重新输出完整的一行；如果这句话里带了新的金额，amount 必须用新金额，不能沿用草稿里的旧金额。\n")
                }
                append("只输出一行。")
            }
        }

        /** 带数字且不含修改字眼的话才当作新的一笔。 */
        fun isNewEntry(text: String): Boolean {
            // A digit is required, and edit words are checked against lower-cased text: "午饭 30" is
            // new, "改成 30" and "Change to 30" are not.
            if (text.none(Char::isDigit)) return false
            val lower = text.lowercase()
            return EDIT_WORDS.none(lower::contains)
        }

        fun shotUserPrompt(digest: String, facts: ScreenshotBill.Facts): String = buildString {
            append("付款截图里识别出的文字：\n")
            // Screenshot text is cut to 900 characters; the hint line is added only when
            // `hintLine` returns something non-blank.
            append(digest.trim().take(900))
            append('\n')
            val hint = ScreenshotBill.hintLine(facts)
            if (hint.isNotBlank()) append(hint + "\n")
            append("只输出一行；截图里没有付款金额时 type=none。")
        }

        private val EDIT_WORDS = listOf(
            "改", "换", "不对", "错", "应该", "不是", "更正", "纠正",
            "correct", "change", "wrong", "update",
        )

        private fun systemPrompt(
            catByAlias: Map<String, Category>,
            accByAlias: Map<String, Account>,
        ): String = buildString {
            append("你是 Tally 的记账助手。把用户说的一句话整理成一笔账，只输出一行字段，不要解释、不要换行。\n")
            append("分类（只能用编号，括号里是这个分类的收支类型）：\n")
            // Each alias is listed with its name and its type as 支出 or 收入, so the model can keep
            // the category's type in line with the type field.
            catByAlias.forEach { (alias, c) ->
                append("$alias = ${c.name}（${if (c.type == "expense") "支出" else "收入"}）\n")
            }
            append("账户：\n")
            if (accByAlias.isEmpty()) {
                append("none = 没有可用账户\n")
            } else {
                accByAlias.forEach { (alias, a) ->
                    append("$alias = ${a.name}（${a.accountType.label}，${a.currency}）\n")
                }
                append("none = 用户没提到账户\n")
            }
            append("输出格式：\n")
            append("type=expense|amount=86|category=c1|account=a1|day=0|merchant=|note=\n")
            append("规则：\n")
            append("1. type 只能是 expense（支出）或 income（收入）。\n")
            append("2. amount 只写数字和必要的小数点，单位是元；说「人均」时用单人金额。\n")
            append("3. category 只能选与 type 同类型的编号，不能新造；拿不准就选最接近的大类。\n")
            append("4. account 只能选上面列出的编号；用户没说是哪个账户就写 none。提到「微信」「支付宝」「信用卡」时，对应到名字最像的账户。\n")
            append("5. day：今天 0，昨天 1，前天 2，最多到 7；没提日期写 0。\n")
            append("6. merchant 写 2~8 个字的店名或用途；note 写补充信息，没有就留空。\n")
            append("7. 一句话只整理一笔；用户说了多笔时只整理第一笔。\n")
            append("8. merchant 和 note 只能写用户原话里出现过的人、店、用途；用户没说就留空。不要抄示例或上一张草稿里的「火锅」「和同事聚餐」。\n")
            append("9. 看到肯德基、麦当劳、华莱士、塔斯汀、星巴克、瑞幸、外卖、奶茶这类餐饮品牌或词，只能选餐饮/食品类分类，不能选房租、居住或生活类。\n")
            // The worked example is left out when the plan has no expense category.
            exampleOf(catByAlias, accByAlias)?.let { example ->
                append("示例：\n用户说：中午吃饭 86。\n")
                append("$example\n")
            }
        }

        /**
         * This shares the category and account lists with `systemPrompt` but has no worked
         * example, allows type none and leaves amount and date to code.
         */
        private fun shotSystemPrompt(catByAlias: Map<String, Category>, accByAlias: Map<String, Account>): String =
            buildString {
                append("你是 Tally 的记账助手。用户发来一张付款截图，你只负责认这笔账是什么消费。\n")
                append("分类（只能用编号，括号里是这个分类的收支类型）：\n")
                catByAlias.forEach { (alias, c) ->
                    append("$alias = ${c.name}（${if (c.type == "expense") "支出" else "收入"}）\n")
                }
                append("账户：\n")
                if (accByAlias.isEmpty()) {
                    append("none = 没有可用账户\n")
                } else {
                    accByAlias.forEach { (alias, a) ->
                        append("$alias = ${a.name}（${a.accountType.label}，${a.currency}）\n")
                    }
                    append("none = 用户没提到账户\n")
                }
                append("输出格式：\n")
                append("type=expense|amount=7.49|category=c1|account=none|day=0|merchant=拼多多|note=日用品\n")
                append("规则：\n")
                append("1. 截图里的金额和日期由系统另外读取，你不必纠结；你按截图内容判断收支类型、分类、商户名。\n")
                append("2. 只有「实付/付款金额/合计」这类字样后面才是金额；订单号、快递单号、原价、单价、优惠、积分、余额、尾号都不是金额。\n")
                append("3. 截图里没有付款金额，或内容不是一笔消费（物流、聊天、设置页），type 写 none，其余字段照格式填。\n")
                append("4. category 只能选与 type 同类型的编号；拿不准选最接近的大类，不能新造。\n")
                append("5. account 只在能确定时选；截图里出现两个以上支付渠道（组合支付）时写 none。\n")
                append("6. merchant 写 2~8 个字的店名或用途；note 写购买内容，没有就留空。\n")
                append("7. 一张截图只整理一笔；截图里有多笔时只整理金额最大的那笔。\n")
            }

        private fun exampleOf(
            catByAlias: Map<String, Category>,
            accByAlias: Map<String, Account>,
        ): String? {
            val expenses = catByAlias.entries.filter { it.value.type == "expense" }
            // Prefers an expense category whose name contains 餐 or 食, else the first expense one;
            // the account prefers a name containing 微信, else the first, else "none".
            val category = expenses.firstOrNull { it.value.name.contains("餐") || it.value.name.contains("食") }
                ?: expenses.firstOrNull()
                ?: return null
            val account = accByAlias.entries.firstOrNull { it.value.name.contains("微信") }
                ?: accByAlias.entries.firstOrNull()
            return "type=expense|amount=86|category=${category.key}|account=${account?.key ?: "none"}|day=0|merchant=|note="
        }

        private fun clean(value: String?, limit: Int): String {
            // Whitespace and the listed quote marks are stripped from both ends, then inner
            // whitespace runs collapse to one space.
            val trimmed = value.orEmpty().trim().trim('"', '\u201c', '\u201d', '\u300c', '\u300d', '\'', '`').trim()
            val text = trimmed.replace(Regex("\\s+"), " ")
            return when {
                // A lone "-" and two other single-character placeholders become empty; longer text
                // is cut to `limit` characters.
                text == "-" || text == "\u2014" || text == "\u65e0" -> ""
                text.length <= limit -> text
                else -> text.take(limit)
            }
        }
    }
}
