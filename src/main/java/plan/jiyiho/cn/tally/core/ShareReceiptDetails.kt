/*
 * Either Hidden, which carries nothing, or Visible, which carries the rows and a limitNote string.
 */
package plan.jiyiho.cn.tally.core

sealed interface ShareReceiptDetails {
    object Hidden : ShareReceiptDetails

    data class Visible(
        val rows: List<ShareReceiptDetailRow>,
        val limitNote: String,
    ) : ShareReceiptDetails
}
