/*
 * Assembles a MonthlySummary for one billing period and the period before it, taking every figure
 * from finance-core helpers. It then renders a fixed Chinese narrative from that summary; the
 * narrative reads the other fields, so they must be filled first. A local model may reword the
 * narrative. The rewrite is kept only if every number in it already appears in the narrative, and
 * any failure, blank output or missing model falls back to the rule text.
 */
package plan.jiyiho.cn.tally.core

import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

import plan.jiyiho.cn.tally.ai.AiEngine
import plan.jiyiho.cn.tally.ai.AiModelStore
import plan.jiyiho.cn.tally.ai.AiPrompts

/**
 * Matches digit runs with optional thousands commas and decimals, e.g. "1,234.50". A minus sign is
 * not captured, so "-5" yields "5".
 */
private val NUMBER_TOKEN = Regex("""\d[\d,]*(?:\.\d+)?""")

/**
 * Build the monthly rule summary. All figures come from the finance core; the
 * narrative is fixed Chinese template text rendered from those figures only.
 */
fun buildMonthlySummary(
    transactions: List<Transaction>,
    categories: List<Category>,
    accounts: List<Account>,
    settings: AppSettings,
    anchorTs: Long,
    generatedAt: Long = System.currentTimeMillis(),
    monthStartDay: Int = settings.financial_period_settings.month_start_day,
): MonthlySummary {
    // The same normalised value is stored as monthStartDaySnapshot, so the summary records which
    // boundaries it used.
    val startDay = normalizeMonthStartDay(monthStartDay)
    val range = billingPeriodRange(anchorTs, startDay)
    // The previous period uses the same start day, so both sides of the percentage change use
    // matching boundaries.
    val prevRange = prevBillingPeriodRange(anchorTs, startDay)
    val currency = settings.default_currency

    val summary = periodSummary(transactions, range)
    val prevSummary = periodSummary(transactions, prevRange)

    val categoryData = SimpleFinanceData(
        accounts = accounts,
        transactions = transactions,
        categories = categories,
    )
    val allExpenseBuckets = categoryBreakdown(
        data = categoryData,
        range = range,
        kind = "expense",
    )
    // This keeps the first three buckets in the order categoryBreakdown returns them.
    val topCategories = allExpenseBuckets.take(3).map {
        MonthlyCategorySlice(
            name = it.name,
            amountMinor = it.amount_minor,
            share = it.share,
        )
    }

    val largest = topExpenses(transactions, range, limit = 1).firstOrNull()?.let {
        MonthlyExpenseHighlight(
            merchant = it.transaction.merchant,
            categoryName = it.category_id?.let { id -> categories.associateBy { c -> c.id }[id]?.name } ?: "未分类",
            amountMinor = it.amount_minor,
            occurredAt = it.occurred_at,
        )
    }

    val days = daysInBillingPeriod(range)
    // Integer division that rounds halves up for non-negative totals. For example, 5 over 3 days
    // gives (5+1)/3 = 2. This needs days > 0.
    val expenseDailyAverage = (summary.expense_minor + (days / 2)) / days
    // This counts the entries dailyTotals returns for the range, not the number of days in the
    // period.
    val spendDaysCount = dailyTotals(transactions, range).size
    // Null when there was no previous expense, which avoids division by zero. For example, 150
    // against 100 gives 50, and 50 against 100 gives -50.
    val expenseChangePercent = if (prevSummary.expense_minor > 0L) {
        (((summary.expense_minor - prevSummary.expense_minor) * 100.0) / prevSummary.expense_minor).roundToInt()
    } else {
        null
    }

    val base = MonthlySummary(
        monthKey = monthKeyOf(range),
        periodLabel = periodLabel(monthKeyOf(range), generatedAt),
        range = range,
        generatedAt = generatedAt,
        monthStartDaySnapshot = startDay,
        currency = currency,
        incomeMinor = summary.income_minor,
        expenseMinor = summary.expense_minor,
        netMinor = summary.net_minor,
        incomeCount = summary.income_count,
        expenseCount = summary.expense_count,
        transferCount = summary.transfer_count,
        topCategories = topCategories,
        largestExpense = largest,
        dailyAverageExpenseMinor = expenseDailyAverage,
        activeDays = spendDaysCount,
        prevExpenseMinor = prevSummary.expense_minor,
        expenseChangePercent = expenseChangePercent,
        ruleText = "",
    )
    // The rule text reads the other fields, so it is rendered from a copy that already holds them.
    return base.copy(ruleText = buildRuleText(base))
}

/** Turn a "year-month" period key into a label; the year is left out when it is the current one. */
private fun periodLabel(key: String, now: Long): String {
    val parts = key.split('-')
    val year = parts.getOrNull(0)?.toIntOrNull()
    val month = parts.getOrNull(1)?.toIntOrNull()
    // An unparsable key is returned as the label unchanged.
    if (year == null || month == null) return key
    // The current year comes from generatedAt in the device's default time zone.
    val cal = GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = now }
    val currentYear = cal.get(GregorianCalendar.YEAR)
    // The month is parsed as a number, so "03" shows as 3. Month 3 in the current year reads 3月,
    // and in any other year the year and 年 come first.
    return if (year == currentYear) "${month}月" else "${year}年${month}月"
}

/** Render the fixed Chinese narrative from summary numbers only (no AI). */
fun buildRuleText(s: MonthlySummary): String = buildString {
    append("${s.periodLabel}的账，写好了。\n")
    // Transfers are not counted as records.
    val records = s.incomeCount + s.expenseCount
    // With no income or expense records, the totals line and the closing average line are skipped.
    // The largest-expense and top-category lines depend only on their own fields.
    if (records == 0) {
        append("这一期还没有记下收支，下一期再一起看。\n")
    } else {
        append("一共记下 ${records} 笔收支：")
        append("进账 ${Money.format(s.incomeMinor, s.currency)}，")
        append("花出 ${Money.format(s.expenseMinor, s.currency)}，")
        append("结余 ${Money.format(s.netMinor, s.currency)}。\n")
    }
    s.largestExpense?.let {
        // A blank merchant falls back to the category name.
        val who = if (it.merchant.isNotBlank()) it.merchant else it.categoryName
        append("最舍得的一笔，是给 「$who」 的 ${Money.format(it.amountMinor, s.currency)}。\n")
    }
    s.topCategories.firstOrNull()?.let {
        append("花钱最多的是「${it.name}」，占 ${it.sharePercent}%，${Money.format(it.amountMinor, s.currency)}。\n")
    }
    if (records > 0) {
        // Zero reads as 和上月持平, and null reads as having no comparable previous month.
        val changeText = when {
            s.expenseChangePercent == null -> "上月没有可比的支出"
            s.expenseChangePercent > 0 -> "比上月多花 ${s.expenseChangePercent}%"
            // Negated so the text carries no minus sign.
            s.expenseChangePercent < 0 -> "比上月少花 ${-s.expenseChangePercent}%"
            else -> "和上月持平"
        }
        append("平均每天花 ${Money.format(s.dailyAverageExpenseMinor, s.currency)}，$changeText。")
    }
}

/**
 * Build the polish prompt. The rule text is the sole source of truth; the model
 * may adjust wording/order but the prompt forbids changing any number.
 */
fun buildPolishPrompt(summary: MonthlySummary, thinkBlock: Boolean = true): String =
    AiPrompts.chat(
        "你是记账月度总结的文案编辑。下面是一份已经算好数字的中文总结。" +
            "只可调整语序、节奏和用词，让它读起来更顺畅。" +
            "严禁新增、删除、改写任何数字与金额（包括百分比、笔数、日期），" +
            "也不要补充原文没有的事实。直接输出润色后的正文，不要解释、不要加标题。",
        summary.ruleText,
        thinkBlock,
    )

/**
 * Polish the rule text with the local model. Returns the polished text only when
 * every number in it also appears in the rule text; otherwise returns the rule
 * text unchanged. Any failure also degrades to the rule text.
 */
suspend fun polishWithLocalModel(
    summary: MonthlySummary,
    modelPath: String?,
    contextTokens: Int,
    thinkBlock: Boolean = true,
): String {
    // Skips generation entirely when no model is set or the context size is not positive.
    if (modelPath.isNullOrBlank() || contextTokens <= 0) return summary.ruleText
    // thinkBlock is passed unchanged to AiPrompts.chat. Besides the instruction, the rule text is
    // the only content the model sees.
    val prompt = buildPolishPrompt(summary, thinkBlock)
    val raw = try {
        AiEngine.generate(
            modelPath = modelPath,
            contextTokens = contextTokens,
            prompt = prompt,
            maxTokens = 320,
            temperature = 0.3f,
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being turned into the
        // rule-text fallback.
        throw e
    } catch (_: Exception) {
        // Any other exception gives back the rule text unchanged.
        return summary.ruleText
    }
    // Blank output or an unclosed think block falls back to the rule text.
    val polished = cleanModelOutput(raw) ?: return summary.ruleText
    // If the rule text says 1,234.50 and the rewrite writes 1234.5, the token 1234.5 is not in the
    // allowed set, so the rewrite is rejected.
    return if (numbersPreserved(summary.ruleText, polished)) polished else summary.ruleText
}

/** Convenience overload that reads model + spec from [AiModelStore]. */
suspend fun polishWithLocalModel(summary: MonthlySummary): String {
    // Without a model path or a ready spec, the rule text is returned and the engine is never
    // called.
    val path = AiModelStore.modelPath() ?: return summary.ruleText
    val spec = AiModelStore.readySpec ?: return summary.ruleText
    return polishWithLocalModel(summary, path, spec.contextTokens, spec.hasThinkBlock)
}

/**
 * Text after the last </think> is kept and the <|im_start|> and <|im_end|> markers are removed.
 * Output with no think tags is kept whole.
 */
private fun cleanModelOutput(raw: String): String? {
    // A think block that is never closed means the output is unusable.
    if ("<think>" in raw && "</think>" !in raw) return null
    val cleaned = raw
        .substringAfterLast("</think>")
        .replace("<|im_end|>", "")
        .replace("<|im_start|>", "")
        .trim()
    return cleaned.takeIf { it.isNotBlank() }
}

private fun numbersPreserved(source: String, polished: String): Boolean {
    // Only checks that every number in the polished text also occurs in the rule text. Order,
    // repeats and dropped numbers are not compared, and commas are stripped on both sides so
    // "1,234" matches "1234".
    val allowed = NUMBER_TOKEN.findAll(source).map { it.value.replace(",", "") }.toSet()
    return NUMBER_TOKEN.findAll(polished)
        .map { it.value.replace(",", "") }
        .all { it in allowed }
}
