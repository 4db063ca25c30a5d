package plan.jiyiho.cn.tally.core

/** Modelo plano para pintar cada linha da fatura. */
internal data class ShareReceiptRow(
    val txn: Transaction,
    val countedAt: Long,
    val amountMinor: Long,
)
