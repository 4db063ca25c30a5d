package plan.jiyiho.cn.tally.core

/**
 * Dados suficientes para pintar uma fatura SEM depender de formatação de UI.
 *
 * Totais em minor unit, todos os valores em `currency`.
 */
data class ShareReceiptSource(
    val keyword: String,
    val title: String,
    val periodLabel: String,
    val rangeLabel: String,
    val count: Int,
    val totalMinor: Long,
    val averageMinor: Long,
    val currency: String,
    val lastDateText: String?,
    val details: List<ShareReceiptDetail>,
    val limitNote: String,
)
