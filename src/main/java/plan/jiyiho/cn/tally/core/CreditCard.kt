/*
 * Works out a credit card's current billing cycle and the localized text that shows it.
 * creditCardStatement first rejects cards it cannot bill. It then asks latestStatementDate for the
 * last statement cut and dueDateFor for its due date, and builds the cycle period from them. Next
 * it scans the transaction list to total cycle spend, refunds, repayments made after the cut and
 * unbilled charges. interestFreeWindow reuses the same two date helpers, and the remaining
 * functions pick a string by AppLanguage.current() each time they are called.
 */
package plan.jiyiho.cn.tally.core

import java.util.TimeZone

/**
 * Returns this month's billing day unless that day is still ahead of today, in which case it
 * returns last month's. With billingDay 15, a now of March 10 gives February 15 and a now of March
 * 15 gives March 15, since the comparison is against the start of today.
 */
fun latestStatementDate(now: Long, billingDay: Int): Long {
    val calendar = java.util.GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = now }
    val y = calendar[java.util.Calendar.YEAR]
    val m = calendar[java.util.Calendar.MONTH] + 1
    val thisMonth = localDate(y, m, billingDay)
    return if (thisMonth > startOfDay(now)) localDate(y, m - 1, billingDay) else thisMonth
}

/**
 * A repayment day strictly after the statement's day of month falls in the same month, otherwise
 * in the next. For a statement on the 15th, repaymentDay 25 gives the 25th of that month, while 5
 * or 15 give the following month.
 */
fun dueDateFor(statementDate: Long, repaymentDay: Int): Long {
    val calendar = java.util.GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = statementDate }
    val y = calendar[java.util.Calendar.YEAR]
    val m = calendar[java.util.Calendar.MONTH] + 1
    return if (repaymentDay > calendar[java.util.Calendar.DAY_OF_MONTH]) {
        localDate(y, m, repaymentDay)
    } else localDate(y, m + 1, repaymentDay)
}

fun creditCardStatement(
    card: Account,
    transactions: List<Transaction>,
    now: Long,
): CreditCardStatement? {
    if (card.type != AccountType.CREDIT.key || card.archived_at != null) return null
    val bill = card.billing_day ?: return null
    val repay = card.repayment_day ?: return null
    // Days 29 to 31 are refused, so the billing and repayment days exist in every month.
    if (bill !in 1..28 || repay !in 1..28) return null

    val statement = latestStatementDate(now, bill)
    val prev = addMonths(statement, -1)
    // The cycle starts the day after the previous statement and ends, exclusively, the day after
    // this one: a statement on March 15 gives February 16 up to but not including March 16.
    val period = TimeRange(addDays(prev, 1), addDays(statement, 1))
    val due = dueDateFor(statement, repay)

    var spend = 0L
    for (entry in expenseEntries(transactions, period)) {
        if (entry.transaction.account_id == card.id) {
            spend = Money.sum(listOf(spend, entry.amount_minor), "信用卡本期消费")
        }
    }

    var unbilled = 0L
    var refund = 0L
    var repaid = 0L
    // Repayments or transfers into the card count only when made after the statement was cut.
    // Income on the card inside the cycle is a refund against this bill, income after the cut
    // offsets unbilled charges, and earlier income is ignored.
    for (tx in liveTransactions(transactions)) {
        // Anything on or after the period end happened after the statement was cut
        val afterStatement = tx.occurred_at >= period.end
        when (tx.type) {
            "repayment", "transfer" -> if (tx.to_account_id == card.id && afterStatement) {
                repaid = Money.sum(listOf(repaid, tx.amount_minor), "信用卡已还")
            }
            "income" -> if (tx.account_id == card.id) {
                if (tx.occurred_at >= period.start && tx.occurred_at < period.end) {
                    refund = Money.sum(listOf(refund, tx.amount_minor), "信用卡本期退款")
                } else if (afterStatement) {
                    unbilled = Money.sum(listOf(unbilled, -tx.amount_minor), "信用卡未出账")
                }
            }
        }
    }

    // Expenses from the cycle end through the end of today are charges for the next statement.
    for (entry in expenseEntries(transactions, TimeRange(period.end, endOfDay(now)))) {
        if (entry.transaction.account_id == card.id) {
            unbilled = Money.sum(listOf(unbilled, entry.amount_minor), "信用卡未出账")
        }
    }

    // Refunds larger than the cycle's spend floor the bill at zero. Spend 50000 with refund 8000
    // gives 42000, and repaying 42000 after the cut leaves outstanding at 0.
    val statementSpend = Money.sum(listOf(spend, -refund), "信用卡本期账单").coerceAtLeast(0L)

    // Unbilled is floored because refunds after the cut can exceed new charges; days_to_due turns
    // negative once the due date is behind now.
    return CreditCardStatement(
        card_id = card.id,
        statement_date = statement,
        period = period,
        due_date = due,
        statement_spend_minor = statementSpend,
        repaid_minor = repaid,
        outstanding_minor = Money.sum(listOf(statementSpend, -repaid), "信用卡本期应还").coerceAtLeast(0L),
        unbilled_minor = unbilled.coerceAtLeast(0L),
        days_to_due = daysBetween(now, due),
    )
}

/** Interest-free window as [minDays, maxDays] from purchase to due. */
fun interestFreeWindow(billingDay: Int, repaymentDay: Int, now: Long): Pair<Int, Int>? {
    if (billingDay !in 1..28 || repaymentDay !in 1..28) return null
    // The shortest wait is for a purchase on the statement day, billed at once and due at
    // dueAfter. The longest is for a purchase the next day, carried to the following statement and
    // due at dueAfterNext. Billing day 15 with repayment day 5 pairs March 15 with April 5, and
    // March 16 with May 5.
    val statement = latestStatementDate(now, billingDay)
    val nextStatement = addMonths(statement, 1)
    val dueAfter = dueDateFor(statement, repaymentDay)
    val dueAfterNext = dueDateFor(nextStatement, repaymentDay)
    val minDays = daysBetween(statement, dueAfter).toInt()
    val maxDays = daysBetween(addDays(statement, 1), dueAfterNext).toInt()
    return minDays to maxDays
}

/**
 * The when has no else branch, so it must cover every I18n.Lang value, and a new language fails to
 * compile until each text function here handles it.
 */
fun creditStatementTitle(): String = when (AppLanguage.current()) {
    I18n.Lang.EN -> "This bill"
    I18n.Lang.ZH_TW -> "本期帳單"
    I18n.Lang.JA -> "今回の請求"
    I18n.Lang.KO -> "이번 청구"
    I18n.Lang.ZH_CN -> "本期账单"
}

fun creditUnbilledTitle(): String = when (AppLanguage.current()) {
    I18n.Lang.EN -> "Unbilled"
    I18n.Lang.ZH_TW -> "未出帳"
    I18n.Lang.JA -> "未確定"
    I18n.Lang.KO -> "미청구"
    I18n.Lang.ZH_CN -> "未出账"
}

fun creditOutstandingTitle(): String = when (AppLanguage.current()) {
    I18n.Lang.EN -> "Amount due"
    I18n.Lang.ZH_TW -> "本期應繳"
    I18n.Lang.JA -> "今回のお支払額"
    I18n.Lang.KO -> "이번 납부액"
    I18n.Lang.ZH_CN -> "本期应还"
}

fun creditBillingDayLabel(): String = when (AppLanguage.current()) {
    I18n.Lang.EN -> "Statement day"
    I18n.Lang.ZH_TW -> "帳單日"
    I18n.Lang.JA -> "締め日"
    I18n.Lang.KO -> "결제일"
    I18n.Lang.ZH_CN -> "账单日"
}

fun creditRepaymentDayLabel(): String = when (AppLanguage.current()) {
    I18n.Lang.EN -> "Payment due day"
    I18n.Lang.ZH_TW -> "繳款日"
    I18n.Lang.JA -> "支払日"
    I18n.Lang.KO -> "납부일"
    I18n.Lang.ZH_CN -> "还款日"
}

fun creditDueText(statement: CreditCardStatement): String {
    // Checked first, so a paid card never shows as overdue, even after its due date.
    if (statement.settled) return when (AppLanguage.current()) {
        I18n.Lang.EN -> "Paid"
        I18n.Lang.ZH_TW -> "已還清"
        I18n.Lang.JA -> "支払い済み"
        I18n.Lang.KO -> "납부 완료"
        I18n.Lang.ZH_CN -> "已还清"
    }
    val days = statement.days_to_due
    return when {
        days < 0 -> when (AppLanguage.current()) {
            I18n.Lang.EN -> "Overdue ${-days}d"
            I18n.Lang.ZH_TW -> "已逾期 ${-days} 天"
            I18n.Lang.JA -> "${-days}日延滞"
            I18n.Lang.KO -> "${-days}일 연체"
            I18n.Lang.ZH_CN -> "已逾期 ${-days} 天"
        }
        days == 0L -> when (AppLanguage.current()) {
            I18n.Lang.EN -> "Due today"
            I18n.Lang.ZH_TW -> "今天還款"
            I18n.Lang.JA -> "本日が支払日"
            I18n.Lang.KO -> "오늘 납부"
            I18n.Lang.ZH_CN -> "今天还款"
        }
        else -> {
            val date = formatDate(statement.due_date)
            when (AppLanguage.current()) {
                I18n.Lang.EN -> "Due $date"
                I18n.Lang.ZH_TW -> "$date 繳款"
                I18n.Lang.JA -> "${date} が支払日"
                I18n.Lang.KO -> "$date 납부"
                I18n.Lang.ZH_CN -> "$date 还款"
            }
        }
    }
}

fun creditInterestFreeText(minDays: Int, maxDays: Int): String = when (AppLanguage.current()) {
    I18n.Lang.EN -> "Interest-free about $minDays–$maxDays days"
    I18n.Lang.ZH_TW -> "免息期約 $minDays–$maxDays 天"
    I18n.Lang.JA -> "無利息期間 約${minDays}〜${maxDays}日"
    I18n.Lang.KO -> "무이자 기간 약 ${minDays}~${maxDays}일"
    I18n.Lang.ZH_CN -> "免息期约 $minDays–$maxDays 天"
}

fun creditPeriodRangeText(start: Long, end: Long): String {
    val s = formatDate(start)
    val e = formatDate(end)
    return when (AppLanguage.current()) {
        I18n.Lang.EN -> "Cycle $s – $e"
        I18n.Lang.ZH_TW -> "本期 $s – $e"
        I18n.Lang.JA -> "今回 $s – $e"
        I18n.Lang.KO -> "이번 주기 $s – $e"
        I18n.Lang.ZH_CN -> "本期 $s – $e"
    }
}
