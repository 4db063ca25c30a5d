package plan.jiyiho.cn.tally.ai

/**
 * The readable fields extracted from a recognized report.
 *
 * @param type `"expense"` or `"income"`.
 * @param currency Three-letter currency code.
 * @param amountMinor Amount in integer minor units, or null when the report names none.
 * @param amountText The report's own amount rendering ("¥18.50"), or null.
 * @param categoryPath The model's category pick ("餐饮>午餐"), or null.
 * @param accountName The account name the report says was paid from, or null.
 * @param merchant The merchant / payee, or null.
 */
data class AiEntryPreview(
    val type: String,
    val currency: String,
    val amountMinor: Long?,
    val amountText: String?,
    val categoryPath: String?,
    val accountName: String?,
    val merchant: String?,
)
