/*
 * Converts AppSettings to and from the JSON text that Db stores under the settings key 'app'. The
 * reader falls back to defaults for missing keys and drops out-of-range values, so a round trip
 * can change budgets that are negative or zero.
 */
package plan.jiyiho.cn.tally.data

import org.json.JSONObject
import plan.jiyiho.cn.tally.core.AppSettings
import plan.jiyiho.cn.tally.core.FinancialPeriodSettings

/** settings 数据类体 → JSON 字符串（落库）。 */
internal fun settingsToJson(s: AppSettings): String = JSONObject().apply {
    put("theme", s.theme)
    put("color_theme", s.color_theme)
    put("default_currency", s.default_currency)
    put("locale", s.locale)
    put("financial_period_settings", JSONObject().put("month_start_day", s.financial_period_settings.month_start_day))
    put("monthly_budget_minor", s.monthly_budget_minor)
    // An empty map is left out entirely, and the reader turns the missing key back into
    // emptyMap().
    if (s.category_budgets.isNotEmpty()) {
        put("category_budgets", JSONObject().also { m -> s.category_budgets.forEach { (k, v) -> m.put(k, v) } })
    }
    put("schema_version", s.schema_version)
    put("demo_seeded_at", s.demo_seeded_at ?: JSONObject.NULL)
}.toString()

/** 落库 JSON → settings 数据类体。 */
internal fun settingsFromJson(raw: String): AppSettings {
    val o = JSONObject(raw)
    // For example, {"monthly_budget_minor":-5,"category_budgets":{"food":300,"gift":0}} reads as a
    // budget of 0 and the map {food=300}. A demo_seeded_at of 0 or less also reads as null.
    return AppSettings(
        theme = o.optString("theme", "system"),
        color_theme = o.optString("color_theme", "warm"),
        default_currency = o.optString("default_currency", "CNY"),
        locale = o.optString("locale", "zh-CN"),
        financial_period_settings = FinancialPeriodSettings(
            month_start_day = o.optJSONObject("financial_period_settings")?.optInt("month_start_day", 1) ?: 1,
        ),
        monthly_budget_minor = o.optLong("monthly_budget_minor", 0L).coerceAtLeast(0L),
        category_budgets = o.optJSONObject("category_budgets")?.let { m ->
            buildMap { m.keys().forEach { k -> m.optLong(k, 0L).takeIf { it > 0 }?.let { put(k, it) } } }
        } ?: emptyMap(),
        schema_version = o.optInt("schema_version", 4),
        demo_seeded_at = if (o.isNull("demo_seeded_at")) null else o.optLong("demo_seeded_at").takeIf { it > 0 },
    )
}
