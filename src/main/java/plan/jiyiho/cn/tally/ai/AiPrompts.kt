package plan.jiyiho.cn.tally.ai

/** Builds the Qwen-style chat prompts used to categorise imported bill rows. */
object AiPrompts {
    /**
     * Cap per field, counted after trimming. For example, "  a\nb " becomes "a b", and a blank
     * field becomes "-".
     */
    private const val MAX_TEXT = 40

    /** Empty, already-closed think block placed at the start of the assistant turn. */
    private const val THINK_TAIL = "<think>\n\n</think>\n\n"

    /** Opening line of the user message that lists the rows to classify. */
    const val USER_HEADER = "待分类账单（行号 | 类型 | 商户 | 商品说明 | 账单原分类 | 关键词提示）：\n"

    // Example rows keyed by the category id they map to; only those whose id
    // exists in the current category list are shown.
    private val examples: List<Pair<String, String>> = listOf(
        "cat_food_workday" to "美团外卖 | 午餐 黄焖鸡",
        "cat_shopping" to "京东商城 | 机械键盘",
        "cat_utilities" to "中国移动 | 话费充值",
        "cat_entertainment" to "携程旅行 | 酒店预订"
    )

    /** The system prompt: task description, the expense and income categories
      from [categories] with their keyword hints, the matching examples and the
      rules and output format. */
    fun system(categories: List<AiCategory>): String = buildString {
        append("你是记账分类助手，给导入的微信、支付宝、银行卡账单逐笔选分类。\n")
        append("每笔只能从下面已有的分类里选一个编号，不能新造分类。\n")
        // Categories whose type is neither "expense" nor "income" are left out of the prompt
        // entirely.
        val expense = categories.filter { it.type == "expense" }
        val income = categories.filter { it.type == "income" }
        // A section header is written only when that type has at least one category.
        if (expense.isNotEmpty()) append("支出分类：\n").also {
            for (c in expense) it.append(c.id).append(" = ").append(c.path).append(hintFor(c.id)).append('\n')
        }
        if (income.isNotEmpty()) append("收入分类：\n").also {
            for (c in income) it.append(c.id).append(" = ").append(c.path).append(hintFor(c.id)).append('\n')
        }
        // Only show examples whose category id is present in this list.
        val present = categories.map { it.id }.toSet()
        // Examples never cite an id that is missing from the list, so the model cannot copy an id
        // it may not choose.
        val pool = examples.filter { it.first in present }
        if (pool.isNotEmpty()) {
            append("示例（只示范怎么对应，不要照抄编号）：\n")
            for ((id, line) in pool) append(line).append(" = ").append(id).append('\n')
        }
        append("做法：\n")
        append("1. 逐行看商户和商品说明，每笔单独判断，不要因为上一笔选了哪个就跟着选。\n")
        append("2. 商户和商品对得上子分类就用子分类，对不上再退到它的父分类。\n")
        append("3. 「其他」只在商户和商品完全看不出用途时才用，看到具体品牌或商品名就不要选它。\n")
        append("4. 支出只能选支出分类，收入只能选收入分类；付款方式和金额不参与判断。\n")
        append("5. 「账单原分类」是原记账应用写的分类，通常准确；它和商户、商品明显不符时按商户判断。\n")
        append("6. 行尾的关键词提示是常见商户对照给出的候选，通常对；和商户、商品明显不符时按你自己的判断。\n")
        append("7. 拿不准时选最接近的父分类，不要空着。\n")
        append("输出格式：每行一笔，写作「行号=分类编号」，只输出这些行，不要解释、不要写类型。\n")
    }

    /** The user message: [USER_HEADER] followed by one line per row in [rows];
      [hint] supplies the keyword hint for each row. */
    fun user(rows: List<AiRowInput>, hint: (AiRowInput) -> String? = { null }): String = buildString {
        append(USER_HEADER)
        // hint is called once per row; a null result becomes '-'.
        for (r in rows) append(rowLine(r, hint(r)))
    }

    /** One row line; a blank platform category or a missing hint is written as '-'. */
    fun rowLine(r: AiRowInput, hintId: String? = null): String {
        return buildString {
            // Column order must match USER_HEADER: index, type, merchant, description, platform
            // category, hint.
            append(r.index).append(" | ").append(r.type).append(" | ")
            // Flattening line breaks keeps each row on one line, so a row line always holds
            // exactly one row.
            append(cleanText(r.merchant)).append(" | ")
            append(cleanText(r.description)).append(" | ")
            // Writing '-' for blank fields keeps every row at six columns.
            append(if (r.platformCategory.isBlank()) "-" else cleanText(r.platformCategory))
                .append(" | ")
            append(hintId ?: "-").append('\n')
        }
    }

    /** The shared prompt prefix: system message plus the start of the user
      message up to and including [USER_HEADER]. */
    fun prefix(system: String): String = buildString {
        // Kept identical to the start of chat(), so prefix(s) + suffix(r, h, t) equals chat(s,
        // user(listOf(r)) { h }, t) and the shared prefix can be reused across rows.
        append("<|im_start|>system\n")
        append(system)
        append("<|im_end|>\n<|im_start|>user\n")
        append(USER_HEADER)
    }

    /** The per-row suffix: one row line, the end of the user message, the
      assistant-turn header and, when [thinkBlock], the closed think block. */
    fun suffix(row: AiRowInput, hintId: String? = null, thinkBlock: Boolean = true): String =
        rowLine(row, hintId) + "<|im_end|>\n<|im_start|>assistant\n" + tail(thinkBlock)

    /** A complete prompt from [system] and [user], ending with the assistant-turn
      header and, when [thinkBlock], the closed think block. */
    fun chat(system: String, user: String, thinkBlock: Boolean = true): String = buildString {
        append("<|im_start|>system\n")
        append(system)
        append("<|im_end|>\n<|im_start|>user\n")
        append(user)
        append("<|im_end|>\n<|im_start|>assistant\n")
        // With thinkBlock false, the prompt ends right after the assistant header.
        append(tail(thinkBlock))
    }

    /** Keyword hint appended to a category line; empty for unknown ids. */
    private fun hintFor(id: String): String {
        // The same text is shared by both "other" categories, marking them as last resorts.
        val fallbackHint = "（以上都对不上时才用）"
        return when (id) {
            "cat_food_workday" -> "（早餐、午餐、晚餐、咖啡、奶茶、外卖、快餐、便利店食品、星巴克、麦当劳）"
            "cat_transport" -> "（出行、车辆、加油、中国石化、中石油）"
            "cat_utilities" -> "（水费、电费、燃气、话费、宽带、充值、中国移动）"
            "cat_transit" -> "（地铁、公交、火车、高铁）"
            "cat_food_gather" -> "（请客、聚餐、聚会、火锅、烧烤）"
            "cat_investment" -> "（利息、基金、股票、理财收益）"
            "cat_food" -> "（正餐、饭店、小吃）"
            "cat_taxi" -> "（滴滴、出租车、网约车、加油、停车）"
            "cat_shopping" -> "（超市、日用品、洗发水、服饰、数码、家电、网购、京东、淘宝、拼多多、键盘）"
            "cat_health" -> "（药店、医院、挂号、体检、药品）"
            "cat_housing" -> "（房租、房贷）"
            "cat_salary" -> "（工资、薪金、劳务报酬）"
            "cat_education" -> "（课程、书籍、考试、培训）"
            "cat_other_expense", "cat_other_income" -> fallbackHint
            "cat_entertainment" -> "（电影、影城、影院、游戏、演出、门票、旅游、酒店、机票、携程）"
            "cat_bonus" -> "（红包、奖金、礼金、意外之财）"
            "cat_parttime" -> "（稿费、兼职、副业）"
            else -> ""
        }
    }

    /** Flattens line breaks to spaces, trims, caps at [MAX_TEXT] characters;
      an empty result becomes '-'. */
    internal fun cleanText(text: String): String = text
        .replace('\n', ' ').replace('\r', ' ').trim().take(MAX_TEXT).ifEmpty { "-" }

    /** The text that follows the assistant-turn header. */
    internal fun tail(thinkBlock: Boolean) = if (thinkBlock) THINK_TAIL else ""
}
