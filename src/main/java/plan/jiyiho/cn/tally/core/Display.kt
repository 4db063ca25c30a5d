/*
 * Turns raw ledger values into display strings: type and account labels, signed amounts, day
 * headings, transaction titles, account labels and category paths. dayKey is the shared
 * local-calendar-day key that both dayLabel and groupByDay use to decide whether two timestamps
 * fall on the same day. The functions hold no state of their own; only dayLabel reads the current
 * time and the app language.
 */
package plan.jiyiho.cn.tally.core

import java.util.Calendar

/**
 * Maps a transaction type to its label; transactionTitle falls back to it, and to the raw type
 * when a type is missing here.
 */
val TYPE_LABELS = mapOf(
    "income" to "收入",
    "expense" to "支出",
    "transfer" to "转账",
    "repayment" to "还款",
    "adjust" to "余额校准",
)

private val ACCOUNT_TYPE_LABELS = mapOf(
    "cash" to "现金", "bank" to "银行卡", "savings" to "储蓄账户",
    "wallet" to "电子钱包", "other_asset" to "其他资产",
    "credit" to "信用卡", "loan" to "贷款账户",
)

/**
 * Unknown account types come back unchanged, so new types still display as their raw key.
 */
fun accountTypeLabel(type: String): String = ACCOUNT_TYPE_LABELS[type] ?: type

// 账户种类对应的图标名，未知种类回退为 wallet。
private val ACCOUNT_TYPE_ICONS = mapOf(
    "cash" to "coins", "bank" to "bank", "savings" to "wallet",
    "wallet" to "wallet", "other_asset" to "coins",
    "credit" to "card", "loan" to "receipt",
)

fun accountTypeIcon(type: String): String = ACCOUNT_TYPE_ICONS[type] ?: "wallet"

/** 金额格式化：withSign 为 true 时正数加 +、负数加 -，零不加符号 */
fun formatAmount(minor: Long, currency: String = "CNY", withSign: Boolean = false): String {
    // With withSign, the sign is written in front of the formatted absolute value, so -1250
    // becomes "-" followed by the format of 1250.
    if (!withSign) return Money.format(minor, currency)
    val abs = Money.format(kotlin.math.abs(minor), currency)
    return when {
        minor > 0L -> "+$abs"
        minor < 0L -> "-$abs"
        else -> abs
    }
}

/**
 * Calendar months are zero-based, hence +1, and parts are not zero-padded, so these keys are for
 * equality only, not ordering.
 */
fun dayKey(ts: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = ts }
    return "${c.get(Calendar.YEAR)}-${c.get(Calendar.MONTH) + 1}-${c.get(Calendar.DAY_OF_MONTH)}"
}

// 星期/今天/昨天等固定词按当前语言显示。
private val WEEKDAY_LABELS = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
private val WEEKDAY_LABELS_EN = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
private val WEEKDAY_LABELS_JA = listOf("日曜日", "月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日")
private val WEEKDAY_LABELS_KO = listOf("일요일", "월요일", "화요일", "수요일", "목요일", "금요일", "토요일")

fun dayLabel(ts: Long): String {
    val now = System.currentTimeMillis()
    val lang = AppLanguage.current()
    if (dayKey(ts) == dayKey(now)) return I18n.translate("今天", lang)
    // Yesterday is taken as startOfDay(now) stepped back one calendar day, then compared by day
    // key rather than by subtracting a fixed millisecond span.
    val yesterday = Calendar.getInstance().apply {
        timeInMillis = startOfDay(now); add(Calendar.DAY_OF_MONTH, -1)
    }.timeInMillis
    if (dayKey(ts) == dayKey(yesterday)) return I18n.translate("昨天", lang)
    val c = Calendar.getInstance().apply { timeInMillis = ts }
    val wd = when (lang) {
        I18n.Lang.EN -> WEEKDAY_LABELS_EN
        I18n.Lang.KO -> WEEKDAY_LABELS_KO
        I18n.Lang.JA -> WEEKDAY_LABELS_JA
        else -> WEEKDAY_LABELS
    }[c.get(Calendar.DAY_OF_WEEK) - 1]
    return "${formatDate(ts)} · $wd"
}

// 分期还款流水的请求号形如 inst-<...>-<期数>-<n>，
// 标题显示为「分期还款 · 第 N 期」。
private val INSTALLMENT_REPAYMENT_REQUEST = Regex("""^inst-.+-(\d+)-\d+$""")

/** 流水标题：商户 / 校准名 / 分期期数 / 分类名，都没有时退化为「类型标签」。 */
fun transactionTitle(txn: Transaction, categories: List<Category>): String {
    // Adjustments always return here, using the default label when the merchant is empty.
    if (txn.type == "adjust") return txn.merchant.ifEmpty { "余额校准" }
    if (txn.type == "repayment") {
        // For a request id like inst-x-3-1, the period is the second-to-last number, 3; a
        // repayment whose id does not match falls through to the generic rules.
        val m = INSTALLMENT_REPAYMENT_REQUEST.matchEntire(txn.request_id.orEmpty())
        if (m != null) return "分期还款 · 第 ${m.groupValues[1]} 期"
    }
    if (txn.merchant.isNotEmpty()) return txn.merchant
    // Two-account types skip the category lookup entirely.
    if (isTwoAccountType(txn.type)) return TYPE_LABELS[txn.type] ?: txn.type
    return categories.firstOrNull { it.id == txn.category_id }?.name ?: (TYPE_LABELS[txn.type] ?: txn.type)
}

fun transactionAccountIds(txn: Transaction): List<String> =
    if (isTwoAccountType(txn.type)) listOfNotNull(txn.from_account_id, txn.to_account_id)
    else listOfNotNull(txn.account_id)

fun transactionAccountLabel(txn: Transaction, accounts: List<Account>): String {
    val byId = accounts.associateBy { it.id }
    val names = transactionAccountIds(txn).mapNotNull { byId[it]?.name }
    // The arrow form needs both account names resolved; otherwise the first resolved name, or the
    // "no linked account" label.
    return if (isTwoAccountType(txn.type) && names.size == 2) names[0] + " → " + names[1]
    else names.firstOrNull() ?: "未关联账户"
}

/** 单笔流水对净资产的有符号影响：收入 +、支出 −、校准 ±，其他类型为 0。 */
fun signedAmountOf(txn: Transaction): Long = when (txn.type) {
    "income" -> txn.amount_minor
    "expense" -> -txn.amount_minor
    "adjust" -> txn.amount_minor
    else -> 0L
}

/**
 * Buckets by local day; income and expense sum only their own types, while net uses
 * signedAmountOf, so transfers and repayments add 0. Each group is dated and sorted by its first
 * transaction in input order.
 */
fun groupByDay(txns: List<Transaction>): List<DayGroup> =
    txns.groupBy { dayKey(it.occurred_at) }
        .map { (_, list) ->
            var income = 0L; var expense = 0L; var net = 0L
            list.forEach {
                if (it.type == "income") income = Money.add(income, it.amount_minor)
                else if (it.type == "expense") expense = Money.add(expense, it.amount_minor)
                net = Money.add(net, signedAmountOf(it))
            }
            DayGroup(dayKey(list.first().occurred_at), list.first().occurred_at, list, income, expense, net)
        }
        .sortedByDescending { it.occurredAt }

/** 分类路径逐段按指定语言翻译 */
fun displayCategoryPath(categories: List<Category>, categoryId: String?, lang: I18n.Lang = AppLanguage.current()): String =
    categoryPath(categories, categoryId).split(" / ").joinToString(" / ") { I18n.translate(it, lang) }

fun categoryPath(categories: List<Category>, categoryId: String?): String {
    // Only a null id gives the uncategorized label; an id not in the list yields an empty string.
    if (categoryId == null) return "未分类"
    val byId = categories.associateBy { it.id }
    val names = mutableListOf<String>()
    var current = byId[categoryId]
    var guard = 0
    // Walks up parent links, prepending names so the result reads root first, e.g. "Food /
    // Dining". The guard stops after 8 levels, which also ends parent cycles.
    while (current != null && guard < 8) {
        names.add(0, current.name)
        current = current.parent_id?.let { byId[it] }
        guard++
    }
    return names.joinToString(" / ")
}
