package plan.jiyiho.cn.tally.notify

/** One captured payment notification. */
data class AutoSample(
    val clientId: String,
    val packageName: String,
    val appLabel: String,
    val title: String,
    val body: String,
    val postedAt: Long,          // notification time
    val capturedAt: Long,
    val reason: String,
    val typeHint: String,
    val amountMinor: Long?,      // best guess at the paid amount, null when unparsed
    val currency: String,
    val confidence: String,
    val parserVersion: Int,
    val rulesVersion: Int,
)
