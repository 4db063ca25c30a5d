package plan.jiyiho.cn.tally.notify

/**
 * Result of local notification parsing. [confidence] is the local certainty of the parse.
 */
data class AutoParse(
    val paymentLike: Boolean,
    val type: String?,
    val amountMinor: Long?,
    val currency: String,
    val merchant: String?,
    val confidence: String,
    val ambiguousAmount: Boolean, // multiple distinct amounts were found
    val failed: Boolean = false,  // the parser itself failed
    val request: Boolean = false, // a request to pay rather than a completed payment
    val amountLine: Int = -1,     // index of the line the chosen amount came from (-1 = none)
)
