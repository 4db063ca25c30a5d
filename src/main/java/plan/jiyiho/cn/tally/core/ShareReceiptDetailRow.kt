/*
 * Every row carries date and title labels; only the WithAmount variant adds amountMinor and a
 * currency, so a row can leave out figures.
 */
package plan.jiyiho.cn.tally.core

sealed interface ShareReceiptDetailRow {
    val dateLabel: String
    val titleLabel: String

    data class WithAmount(
        override val dateLabel: String,
        override val titleLabel: String,
        val amountMinor: Long,
        val currency: String,
    ) : ShareReceiptDetailRow

    data class WithoutAmount(
        override val dateLabel: String,
        override val titleLabel: String,
    ) : ShareReceiptDetailRow
}
