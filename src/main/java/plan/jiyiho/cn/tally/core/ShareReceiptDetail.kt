/*
 * One shared receipt line, pairing date and title labels with an amountMinor value.
 */
package plan.jiyiho.cn.tally.core

data class ShareReceiptDetail(
    val dateLabel: String,
    val titleLabel: String,
    val amountMinor: Long,
)
