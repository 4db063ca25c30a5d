package plan.jiyiho.cn.tally.core

/**
 * A single integrity problem, keyed by stable ids so the affected entity can be
 * named.
 */
data class IntegrityIssue(
    /** Stable code identifying the kind of issue. */
    val code: String,
    val message: String,
    /** The transaction the issue is about, when there is one. */
    val transaction_id: String? = null,
    /** The account the issue is about, when there is one. */
    val account_id: String? = null,
)
