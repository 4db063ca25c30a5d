package plan.jiyiho.cn.tally.core

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/** 半开时间区间 [start, end)，毫秒时间戳，按设备时区划日。 */
data class TimeRange(val start: Long, val end: Long)

private const val DAY_MS = 86_400_000L

private fun cal(ts: Long): Calendar = GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = ts }

/** 区间为 null 时视为全部时间。 */
fun inRange(ts: Long, range: TimeRange?): Boolean = range == null || (ts >= range.start && ts < range.end)

fun fullRange(): TimeRange = TimeRange(Long.MIN_VALUE, Long.MAX_VALUE)

fun startOfDay(ts: Long): Long = cal(ts).apply {
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** 当天结束（次日零点，不含）。 */
fun endOfDay(ts: Long): Long = addDays(startOfDay(ts), 1)

/** 本地日期零点；月份从 1 起，越界的月/日顺延到相邻月份和年份。 */
fun localDate(year: Int, month: Int, day: Int): Long =
    GregorianCalendar(TimeZone.getDefault()).apply { clear(); set(year, month - 1, day) }.timeInMillis

/** UTC 零点；月份从 0 起。 */
fun utcMidnight(year: Int, month: Int, day: Int): Long =
    GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(year, month, day) }.timeInMillis

fun addDays(ts: Long, days: Int): Long = cal(ts).apply { add(Calendar.DAY_OF_MONTH, days) }.timeInMillis

fun addMonths(ts: Long, months: Int): Long = cal(ts).apply { add(Calendar.MONTH, months) }.timeInMillis

/** 加月数；目标月没有同一日号时落在该月最后一天。 */
fun addMonthsClamped(ts: Long, months: Int): Long = addMonths(ts, months)

/** 两个时间所在日之间相隔的天数（b 晚于 a 为正）。 */
fun daysBetween(a: Long, b: Long): Long = Math.round((startOfDay(b) - startOfDay(a)).toDouble() / DAY_MS)

/** months 个月前那个月的结束（即其后一个月的 1 日零点）；0 为本月结束。 */
fun endOfMonthsAgo(now: Long, months: Int): Long {
    val c = cal(now)
    return localDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 2 - months, 1)
}

fun thisMonthRange(now: Long): TimeRange = TimeRange(endOfMonthsAgo(now, 1), endOfMonthsAgo(now, 0))

fun lastMonthRange(now: Long): TimeRange = TimeRange(endOfMonthsAgo(now, 2), endOfMonthsAgo(now, 1))

/** 本周：周一零点起的七天。 */
fun thisWeekRange(now: Long): TimeRange {
    val dow = cal(now).get(Calendar.DAY_OF_WEEK)
    val start = addDays(startOfDay(now), -((dow + 5) % 7))
    return TimeRange(start, addDays(start, 7))
}

private fun pad(n: Int): String = n.toString().padStart(2, '0')

/** 月份键，例如 2026-07。 */
fun monthKey(ts: Long): String = cal(ts).let { "${it.get(Calendar.YEAR)}-${pad(it.get(Calendar.MONTH) + 1)}" }

/** 日期输入框的值，例如 2026-07-20。 */
fun toDateInputValue(ts: Long): String = "${monthKey(ts)}-${pad(cal(ts).get(Calendar.DAY_OF_MONTH))}"

/** 月-日，例如 07-20。 */
fun formatDate(ts: Long): String = toDateInputValue(ts).takeLast(5)

fun formatDateFull(ts: Long): String = toDateInputValue(ts)

fun formatDateTime(ts: Long): String =
    cal(ts).let { "${toDateInputValue(ts)} ${pad(it.get(Calendar.HOUR_OF_DAY))}:${pad(it.get(Calendar.MINUTE))}" }

/** "2026-07" → 2026年7月；格式不对时原样返回。 */
fun monthFullLabel(key: String): String {
    val parts = key.split('-')
    val month = parts.getOrNull(1)?.toIntOrNull() ?: return key
    return "${parts[0]}年${month}月"
}

/** "2026-07" → 7月。 */
fun monthShort(key: String): String = key.split('-').getOrNull(1)?.toIntOrNull()?.let { "${it}月" } ?: key
