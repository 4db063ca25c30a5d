package plan.jiyiho.cn.tally.notify

/** One pending auto-entry draft built from a payment notification or screen. */
data class AutoDraft(
    val id: String,
    val packageName: String,
    val appLabel: String,
    val title: String,
    val body: String,
    val type: String,            // expense / income / transfer
    val amountMinor: Long,       // 0 when the notification gave no certain amount
    val currency: String,
    val merchant: String,
    val postedAt: Long,
    val accountHints: List<String> = emptyList(),
)
