package plan.jiyiho.cn.tally.core

/** 应用设置. */
data class AppSettings(
    val theme: String,
    val color_theme: String,
    val default_currency: String,                         // 主币种
    val locale: String,
    val financial_period_settings: FinancialPeriodSettings,
    val monthly_budget_minor: Long = 0L,                   // 主币种月总预算 (最小货币单位)
    val category_budgets: Map<String, Long> = emptyMap(),  // 分类 → 月预算
    val schema_version: Int,
    val demo_seeded_at: Long?,
)
