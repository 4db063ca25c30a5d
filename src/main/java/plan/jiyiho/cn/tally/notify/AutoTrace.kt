package plan.jiyiho.cn.tally.notify

/** One entry of the recognition log: a suspected bill and what auto entry made of it. */
data class AutoTrace(
    val id: String,               // same id as the draft it produced
    val clientId: String,         // random id sent with an uploaded sample
    val packageName: String,
    val appLabel: String,
    val title: String,
    val body: String,
    val postedAt: Long,
    val capturedAt: Long,
    val source: String,           // notification / screen
    val reason: String,
    val typeHint: String?,
    val amountMinor: Long?,
    val currency: String,
    val merchant: String,
    val confidence: String,
    val status: String,           // draft / confirmed / ignored / skipped
    val uploaded: Boolean = false,
) {
    /** A draft for confirming or re-judging this trace; an unknown direction counts as expense. */
    fun toDraft(): AutoDraft = AutoDraft(
        id = id, packageName = packageName, appLabel = appLabel, title = title, body = body,
        type = typeHint?.takeIf { it == "income" || it == "expense" } ?: "expense",
        amountMinor = amountMinor ?: 0L, currency = currency, merchant = merchant, postedAt = postedAt,
        accountHints = listOf(appLabel),
    )
}
