/*
 * Holds a read-only monthly report snapshot and converts it to and from org.json objects. toJson
 * writes every field under a flat key, splits range into rangeStart/rangeEnd, and nests the
 * category slices and the largest expense as objects. fromJson reads the same keys back, fills
 * absent values with defaults and returns null if building throws. Callers show displayText, which
 * prefers polishedText over ruleText.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * 月度只读报告快照，可与 JSON 互转。
 */
data class MonthlySummary(
    val monthKey: String,
    val periodLabel: String,
    val range: TimeRange,
    val generatedAt: Long,
    /** 生成时的 monthStartDay 快照。 */
    val monthStartDaySnapshot: Int,
    val currency: String,
    val incomeMinor: Long,
    val expenseMinor: Long,
    val netMinor: Long,
    val incomeCount: Int,
    val expenseCount: Int,
    val transferCount: Int,
    val topCategories: List<MonthlyCategorySlice>,
    val largestExpense: MonthlyExpenseHighlight?,
    val dailyAverageExpenseMinor: Long,
    val activeDays: Int,
    val prevExpenseMinor: Long,
    /** 与上月支出对比的百分比，可为 null。 */
    val expenseChangePercent: Int?,
    /** 规则文本结论。 */
    val ruleText: String,
    /** 润色文本（可为空；displayText 优先用它，否则回落 ruleText）。 */
    val polishedText: String? = null,
) {
    /**
     * Only null falls back to ruleText, so an empty polishedText built directly would show as
     * empty; fromJson turns blank text into null first.
     */
    val displayText: String get() = polishedText ?: ruleText

    /**
     * Key names must stay in step with fromJson, which reads the same strings.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("monthKey", monthKey)
        put("periodLabel", periodLabel)
        put("rangeStart", range.start)
        put("rangeEnd", range.end)
        put("generatedAt", generatedAt)
        put("monthStartDaySnapshot", monthStartDaySnapshot)
        put("currency", currency)
        put("incomeMinor", incomeMinor)
        put("expenseMinor", expenseMinor)
        put("netMinor", netMinor)
        put("incomeCount", incomeCount)
        put("expenseCount", expenseCount)
        put("transferCount", transferCount)
        put("dailyAverageExpenseMinor", dailyAverageExpenseMinor)
        put("activeDays", activeDays)
        put("prevExpenseMinor", prevExpenseMinor)
        // null 显式写为 JSONObject.NULL。
        if (expenseChangePercent == null) put("expenseChangePercent", JSONObject.NULL)
        else put("expenseChangePercent", expenseChangePercent)
        // The key is written even when null, and fromJson's String cast maps JSONObject.NULL back
        // to null.
        if (polishedText == null) put("polishedText", JSONObject.NULL) else put("polishedText", polishedText)
        // Slices keep list order, and fromJson rebuilds them in the same order.
        put("topCategories", JSONArray().apply {
            topCategories.forEach { c ->
                put(JSONObject().apply {
                    put("name", c.name)
                    put("amountMinor", c.amountMinor)
                    put("share", c.share)
                })
            }
        })
        // optJSONObject on the reading side returns null for JSONObject.NULL, so an absent
        // highlight round-trips as null.
        if (largestExpense == null) put("largestExpense", JSONObject.NULL)
        else put("largestExpense", JSONObject().apply {
            put("merchant", largestExpense.merchant)
            put("categoryName", largestExpense.categoryName)
            put("amountMinor", largestExpense.amountMinor)
            put("occurredAt", largestExpense.occurredAt)
        })
        put("ruleText", ruleText)
    }

    companion object {
        /**
         * Any exception inside runCatching, for example from a constructor, makes the whole result
         * null rather than a partial summary.
         */
        fun fromJson(o: JSONObject): MonthlySummary? = runCatching {
            val cats = buildList {
                val arr = o.optJSONArray("topCategories")
                if (arr != null) for (i in 0 until arr.length()) {
                    // Array entries that are not objects are skipped, so the result may have fewer
                    // slices than the array.
                    val c = arr.optJSONObject(i) ?: continue
                    add(
                        MonthlyCategorySlice(
                            name = c.optString("name"),
                            amountMinor = c.optLong("amountMinor"),
                            share = c.optDouble("share", 0.0),
                        ),
                    )
                }
            }
            // A missing or non-object largestExpense gives null, while an object with absent
            // fields gives empty strings and zero amounts.
            val highlight = o.optJSONObject("largestExpense")?.let { h ->
                MonthlyExpenseHighlight(
                    merchant = h.optString("merchant"),
                    categoryName = h.optString("categoryName"),
                    amountMinor = h.optLong("amountMinor"),
                    occurredAt = h.optLong("occurredAt"),
                )
            }
            // Missing numbers default to 0, except monthStartDaySnapshot, which defaults to 1. A
            // missing or blank currency becomes "CNY". A decimal such as 12.7 in
            // expenseChangePercent truncates to 12, and a blank polishedText becomes null.
            MonthlySummary(
                monthKey = o.optString("monthKey"),
                periodLabel = o.optString("periodLabel"),
                range = TimeRange(o.optLong("rangeStart"), o.optLong("rangeEnd")),
                generatedAt = o.optLong("generatedAt"),
                monthStartDaySnapshot = o.optInt("monthStartDaySnapshot", 1),
                currency = o.optString("currency", "CNY").ifBlank { "CNY" },
                incomeMinor = o.optLong("incomeMinor"),
                expenseMinor = o.optLong("expenseMinor"),
                netMinor = o.optLong("netMinor"),
                incomeCount = o.optInt("incomeCount"),
                expenseCount = o.optInt("expenseCount"),
                transferCount = o.optInt("transferCount"),
                topCategories = cats,
                largestExpense = highlight,
                dailyAverageExpenseMinor = o.optLong("dailyAverageExpenseMinor"),
                activeDays = o.optInt("activeDays"),
                prevExpenseMinor = o.optLong("prevExpenseMinor"),
                expenseChangePercent = (o.opt("expenseChangePercent") as? Number)?.toInt(),
                ruleText = o.optString("ruleText"),
                polishedText = (o.opt("polishedText") as? String)?.takeIf { it.isNotBlank() },
            )
        }.getOrNull()
    }
}
