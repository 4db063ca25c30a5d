/*
 * Turns transactions into a shareable spending receipt. buildShareReceiptSource merges expense
 * entries within a time range into one row per transaction, then derives the total, average,
 * labels and a capped detail list. trimShareReceipt applies the privacy switches to that source to
 * give the display model. shareReceiptRange and shareReceiptPeriodName map the same range-button
 * key to a TimeRange and an optional period name, which callers pass into the builder. The date
 * helpers format timestamps in the device's default time zone.
 */
package plan.jiyiho.cn.tally.core

import java.util.TimeZone

/** 分享小票的可选区间按钮对应的时间范围。 */
fun shareReceiptRange(key: String, customStart: Long, customEnd: Long, now: Long): TimeRange = when (key) {
    "week" -> thisWeekRange(now)
    "lastMonth" -> lastMonthRange(now)
    "month" -> thisMonthRange(now)
    "custom" -> {
        // Swapped custom bounds are tolerated: a start on the 20th and an end on the 5th give a
        // range from the start of the 5th to the end of the 20th.
        val earlier = minOf(customStart, customEnd); val later = maxOf(customStart, customEnd)
        TimeRange(startOfDay(earlier), endOfDay(later))
    }
    else -> fullRange()
}

/** 分享小票区间按钮对应的语义化时间名。 */
fun shareReceiptPeriodName(key: String, now: Long): String? = when (key) {
    "week" -> "本周"
    "month" -> monthLabelOf(monthKey(now), now)
    "lastMonth" -> monthLabelOf(monthKey(addMonths(now, -1)), now)
    else -> null
}

/**
 * 构建分享小票的原料：按交易聚合支出。
 * 只聚合，无副作用。
 */
fun buildShareReceiptSource(
    transactions: List<Transaction>,
    keyword: String,
    accounts: List<Account>,
    categories: List<Category>,
    currency: String,
    now: Long = System.currentTimeMillis(),
    detailLimit: Int = 5,
    range: TimeRange = fullRange(),
    periodName: String? = null,
): ShareReceiptSource {
    // A detailLimit of zero or less still shows one row.
    val limit = detailLimit.coerceAtLeast(1)
    // Entries that share a transaction id are merged into one row, summed and dated by their
    // latest part. Rows are sorted newest first, so first() is the newest and last() the oldest,
    // which the labels below rely on.
    val grouped = expenseEntries(transactions, range)
        .groupBy { it.transaction.id }
        .map { (_, parts) ->
            ShareReceiptRow(parts.first().transaction, parts.maxOf { it.occurred_at }, Money.sum(parts.map { it.amount_minor }, "分享账单分期合计"))
        }
        .sortedByDescending { it.countedAt }
    // A non-blank keyword wins. Otherwise the newest transaction's title is used, and "消费汇总" only
    // when there are no rows.
    val title = keyword.trim().ifBlank { grouped.firstOrNull()?.let { transactionTitle(it.txn, categories) } ?: "消费汇总" }
    // With a limit of 5, eight rows give "仅显示最近 5 笔" and three rows give "共 3 笔".
    val countNote = if (grouped.size > limit) "仅显示最近 $limit 笔" else "共 ${grouped.size} 笔"
    // Returning here avoids dividing by zero for the average. The range label then comes from the
    // requested range, not from row dates.
    if (grouped.isEmpty()) {
        return ShareReceiptSource(
            keyword = keyword,
            title = title,
            periodLabel = if (periodName == null) "我的账单" else "我的账单 · $periodName",
            rangeLabel = if (range == fullRange()) "全部时间" else rangeBoundsLabel(range),
            count = 0,
            totalMinor = 0L,
            averageMinor = 0L,
            currency = currency,
            lastDateText = null,
            details = emptyList(),
            limitNote = countNote,
        )
    }
    val total = Money.sum(grouped.map { it.amountMinor }, "分享账单消费合计")
    // Adding half the count rounds a non-negative total to the nearest unit: 1000 over 3 rows
    // gives (1000+1)/3 = 333, and 1001 over 2 rows gives 501.
    val average = (total + grouped.size / 2) / grouped.size   // 整数四舍五入
    // The currency is taken from the newest transaction only, and amounts are not converted.
    val firstCurrency = transactionCurrency(grouped.first().txn, accounts, currency)
    return ShareReceiptSource(
        keyword = keyword,
        title = title,
        periodLabel = if (periodName != null) {
            "我的账单 · $periodName"
        } else {
            // Without a period name, the label names the month only if every row shares the oldest
            // row's month key; otherwise it reads "跨月汇总".
            val currentMonthKey = monthKey(grouped.last().countedAt)
            if (grouped.all { monthKey(it.countedAt) == currentMonthKey }) {
                "我的账单 · ${monthLabelOf(currentMonthKey, now)}"
            } else {
                "我的账单 · 跨月汇总"
            }
        },
        rangeLabel = "${compactDate(grouped.last().countedAt)} — ${compactDate(grouped.first().countedAt)}",
        count = grouped.size,
        totalMinor = total,
        averageMinor = average,
        currency = firstCurrency,
        lastDateText = receiptMonthDayLabel(grouped.first().countedAt),
        details = grouped.take(limit).map {
            // Only the newest limit rows become details.
            ShareReceiptDetail(receiptDateLabel(it.countedAt), receiptDetailTitle(it.txn, categories), it.amountMinor)
        },
        limitNote = countNote,
    )
}

/** 按隐私开关把小票原料裁剪为小票模型。 */
fun trimShareReceipt(source: ShareReceiptSource, privacy: ShareReceiptPrivacy): ShareReceiptModel {
    val summary = when {
        // hideAmount takes precedence here: the summary keeps only a note, whose text also
        // reflects hideDetail.
        privacy.hideAmount -> ShareReceiptSummary.CountOnly(if (privacy.hideDetail) "明细与金额已隐藏" else "金额已隐藏")
        else -> ShareReceiptSummary.Full(
            totalMinor = source.totalMinor,
            currency = source.currency,
            averageMinor = source.averageMinor,
            lastDateText = if (privacy.hideDetail) null else source.lastDateText,
        )
    }
    val details = when {
        // Hiding details drops every row and the limit note. Otherwise each row keeps or drops its
        // amount according to hideAmount.
        privacy.hideDetail -> ShareReceiptDetails.Hidden
        else -> ShareReceiptDetails.Visible(
            rows = source.details.map { row ->
                if (privacy.hideAmount) {
                    ShareReceiptDetailRow.WithoutAmount(row.dateLabel, row.titleLabel)
                } else {
                    ShareReceiptDetailRow.WithAmount(row.dateLabel, row.titleLabel, row.amountMinor, source.currency)
                }
            },
            limitNote = source.limitNote,
        )
    }
    return ShareReceiptModel(
        title = source.title,
        periodLabel = source.periodLabel,
        rangeLabel = source.rangeLabel,
        count = source.count,
        summary = summary,
        details = details,
    )
}

/** 时间范围两端的紧凑日期（起始日至结束日）。 */
private fun rangeBoundsLabel(range: TimeRange): String =
    "${compactDate(range.start)} — ${compactDate(range.end - 1)}"

/**
 * Every date label goes through this calendar in the default time zone, so the labels follow the
 * device's zone.
 */
private fun receiptCalendar(ts: Long): java.util.Calendar =
    java.util.GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = ts }

/** 小票中的年份.月份.日期，例如 2026.07.20。 */
private fun compactDate(ts: Long): String {
    val c = receiptCalendar(ts)
    val y = c.get(java.util.Calendar.YEAR)
    // Calendar.MONTH is zero-based, hence the +1. Month and day are padded to two digits.
    val m = (c.get(java.util.Calendar.MONTH) + 1).toString().padStart(2, '0')
    val d = c.get(java.util.Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
    return "$y.$m.$d"
}

private fun receiptDateLabel(ts: Long): String {
    val c = receiptCalendar(ts)
    val week = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes this list starting at 周日.
    // Output looks like "7月20日 周一", unpadded.
    return "${c.get(java.util.Calendar.MONTH) + 1}月${c.get(java.util.Calendar.DAY_OF_MONTH)}日 " +
        week[c.get(java.util.Calendar.DAY_OF_WEEK) - 1]
}

/** 消费明细行的报账式标题：商户是核心信息，备注只作补充。 */
private fun receiptDetailTitle(txn: Transaction, categories: List<Category>): String {
    val merchant = txn.merchant.trim()
    val note = txn.visibleNote().trim()
    // The merchant comes first, with the note appended after " · ". When both are blank, it falls
    // back to transactionTitle.
    return when {
        merchant.isNotBlank() && note.isNotBlank() -> "$merchant · $note"
        merchant.isNotBlank() -> merchant
        note.isNotBlank() -> note
        else -> transactionTitle(txn, categories)
    }
}

/**
 * Gives the summary's latest date without a year, e.g. "07.20".
 */
private fun receiptMonthDayLabel(ts: Long): String {
    val c = receiptCalendar(ts)
    val m = (c.get(java.util.Calendar.MONTH) + 1).toString().padStart(2, '0')
    val d = c.get(java.util.Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
    return "$m.$d"
}

/** 语义化时间名，例如 "2026-07" → 7 月（今年）或 2026年7月（其它年）。 */
private fun monthLabelOf(key: String, now: Long): String {
    val parts = key.split('-')
    // A key whose year or month part is not numeric is returned unchanged.
    val year = parts[0].toIntOrNull() ?: return key
    val month = parts.getOrNull(1)?.toIntOrNull() ?: return key
    val thisYear = receiptCalendar(now).get(java.util.Calendar.YEAR)
    // For "2026-07", the result is "7 月" when now falls in 2026 and "2026年7月" otherwise.
    return if (year == thisYear) "$month 月" else "${year}年${month}月"
}
