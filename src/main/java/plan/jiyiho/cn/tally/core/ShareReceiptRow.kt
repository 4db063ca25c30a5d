package plan.jiyiho.cn.tally.core

/** Modelo plano para pintar cada linha da fatura. */
private data class ShareReceiptRow(
    val txn: Transaction,
    val countedAt: Long,
    val amountMinor: Long,
)
