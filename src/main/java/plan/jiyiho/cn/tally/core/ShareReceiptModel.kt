package plan.jiyiho.cn.tally.core

/** 已按隐私开关裁剪好的小票模型。 */
data class ShareReceiptModel(
    val title: String,
    val periodLabel: String,
    val rangeLabel: String,
    val count: Int,
    val summary: ShareReceiptSummary,
    val details: ShareReceiptDetails,
)
