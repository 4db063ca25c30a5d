package plan.jiyiho.cn.tally.core

/** 生成分享小票所需的请求数据。 */
data class ShareReceiptRequest(
    val keyword: String,
    val transactions: List<Transaction>,
    val currency: String,
)
