package plan.jiyiho.cn.tally.core

/** 当前快照模式版本。 */
const val SETTINGS_SCHEMA_VERSION = 4

/** 默认应用设置。 */
val DEFAULT_SETTINGS = AppSettings(
    theme = "system",
    color_theme = "warm",
    default_currency = "CNY",
    locale = "zh-CN",
    financial_period_settings = FinancialPeriodSettings(1),
    schema_version = SETTINGS_SCHEMA_VERSION,
    demo_seeded_at = null,
)

/** 展示用备注：自动记账带入的默认备注不展示，其余原样返回。 */
fun Transaction.visibleNote() =
    if (auto_source != null &&
        (note == "由${auto_source}通知自动带入" || note == "由${auto_source}通知自动带入，确认后入账")
    ) "" else note
