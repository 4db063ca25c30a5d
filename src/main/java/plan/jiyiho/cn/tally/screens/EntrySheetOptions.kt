package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.graphics.Color
import plan.jiyiho.cn.tally.core.Transaction

internal const val TAG_NAME_LIMIT = 10

internal val TYPE_OPTIONS = listOf("支出", "收入")
internal val TYPE_KEYS = listOf("expense", "income")
internal val TYPE_LABELS = mapOf("income" to "收入", "expense" to "支出", "transfer" to "转账", "repayment" to "还款")

/**
 * Newest expenses first, so case-insensitive duplicates keep the latest spelling, capped at 300.
 */
fun merchantHistoryOf(transactions: List<Transaction>): List<String> =
    transactions.asSequence()
        .filter { it.type == "expense" }
        .sortedByDescending { it.occurred_at }
        .map { it.merchant.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("导入") }
        .distinctBy { it.lowercase() }
        .take(300)
        .toList()

/**
 * Case-insensitive prefix matches; an entry no longer than the query is skipped, so an exact match
 * never suggests itself.
 */
fun merchantSuggestions(history: List<String>, query: String, limit: Int = 5): List<String> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    return history
        .filter { it.length > q.length && it.startsWith(q, ignoreCase = true) }
        .take(limit)
}

private val transparentColor = Color.Transparent
