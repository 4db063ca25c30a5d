package plan.jiyiho.cn.tally.ai

/**
 * A fully-resolved quick-entry draft.
 *
 * @param type `"expense"` or `"income"`.
 * @param amountMinor Amount in integer minor units (分).
 * @param categoryId Resolved leaf category id; empty if unresolved.
 * @param categoryPath Human-readable category path ("餐饮>午餐"); empty if unresolved.
 * @param accountId Resolved account id, or null.
 * @param occurredAt Date to book against, epoch millis.
 * @param merchant Merchant / where-spent; empty if unknown.
 * @param note Memo text.
 * @param accountFromHabit True when [accountId] was auto-filled from the habit store.
 */
data class AiEntryDraft(
    val type: String,
    val amountMinor: Long,
    val categoryId: String,
    val categoryPath: String,
    val accountId: String?,
    val occurredAt: Long,
    val merchant: String,
    val note: String,
    val accountFromHabit: Boolean = false,
)
