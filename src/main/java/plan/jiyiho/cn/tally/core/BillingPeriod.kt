package plan.jiyiho.cn.tally.core

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/** 把 1..28 之外的输入收敛到合法范围；29-31 一律按 28 日处理 */
fun normalizeMonthStartDay(value: Int): Int = value.coerceIn(1, 28)

/**
 * 给定一个时间戳和月起始日，算出该时间所属的"账期"半开区间 [start, end)。
 * - monthStartDay=1：等价自然月
 * - monthStartDay=5：账期从 5 号 00:00 到次月 5 号 00:00
 * - 时间早于本月起始日时归前一个账期（即 anchor 在某月 4 日 23:59 算"上月 5 号起"的账期，
 *   end 即"本月 5 号 00:00"）
 */
fun billingPeriodRange(anchorTs: Long, monthStartDay: Int): TimeRange {
    val msd = normalizeMonthStartDay(monthStartDay)
    val cal = GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = anchorTs }
    val y = cal.get(Calendar.YEAR)
    var m = cal.get(Calendar.MONTH) + 1
    // Before the start day, the period began last month. For example, Jan 3 with start day 5 gives
    // m = 0, which means Dec 5 to Jan 5.
    if (cal.get(Calendar.DAY_OF_MONTH) < msd) m--
    // 月份越界（0 或 13）交由 localDate 顺延到相邻年份
    return TimeRange(localDate(y, m, msd), localDate(y, m + 1, msd))
}

/** 上一个账期：以本期起点前 1 毫秒为锚点重新计算 */
fun prevBillingPeriodRange(anchorTs: Long, monthStartDay: Int): TimeRange {
    val sp = billingPeriodRange(anchorTs, monthStartDay)
    // start - 1 falls in the preceding period, which is recomputed with the same start day.
    val prev = billingPeriodRange(sp.start - 1, monthStartDay)
    return prev
}

fun monthKeyOf(range: TimeRange): String = monthKey(range.start)

fun monthKeyOf(anchorTs: Long, monthStartDay: Int): String =
    monthKeyOf(billingPeriodRange(anchorTs, monthStartDay))

fun daysInBillingPeriod(range: TimeRange): Int {
    // Truncating division, so a 30-day span one hour short counts as 29. The result is never below
    // 1, even for empty or reversed ranges.
    val days = ((range.end - range.start) / 86_400_000L).toInt()
    return days.coerceAtLeast(1)
}
