/*
 * A receipt summary is either a count-only note, or a total and average in minor units with an
 * optional last-date text.
 */
package plan.jiyiho.cn.tally.core

sealed interface ShareReceiptSummary {
    /** Somente contagem. */
    data class CountOnly(val note: String) : ShareReceiptSummary
    /** Soma + média. */
    data class Full(
        val totalMinor: Long,
        val currency: String,
        val averageMinor: Long,
        val lastDateText: String?,
    ) : ShareReceiptSummary
}
