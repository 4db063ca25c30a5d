/*
 * Answers very short device-fact questions about date, time, time zone or weather from the phone's
 * clock and zone, without network access. reply normalizes the text, returns a fixed weather
 * refusal for weather wording that has no ledger word, then tests anchored Chinese and English
 * patterns and builds the answer from dateLabel, timeLabel and offsetLabel. systemClock composes
 * the same labels into a reference line. Each label reads the given instant and zone through a
 * fresh Calendar, so calls share no state.
 */
package plan.jiyiho.cn.tally.ai

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.collections.listOf
import kotlin.text.Regex

object AiDeviceFacts {
    private const val WEATHER_REPLY = "手机系统不提供天气数据，我也不联网，所以查不到实时天气。可以用手机自带的天气应用看一下。"

    /**
     * A ledger word such as 花 or budget suppresses the weather reply, so spending questions that
     * mention rain are not refused.
     */
    private val ledgerWords = listOf(
        "花", "消费", "支出", "收入", "账", "预算", "余额", "省", "元", "块", "钱",
        "expense", "spend", "budget", "balance", "bill"
    )
    private val weatherWords = listOf(
        "天气", "气温", "下雨", "下雪", "温度", "多少度", "weather", "rain", "snow", "forecast", "temperature"
    )
    private val dateQuery = Regex("^(请问|麻烦问一下|问一下)?(今天|今日|现在|当前|此刻)?(是|的)?(几号|几月几号|几月几日|多少号|什么日期|啥日期|日期|星期几|周几|礼拜几|什么日子)(了|呢|啊|呀|吗)?$")
    private val timeQuery = Regex(
        "^(请问|麻烦问一下|问一下)?" +
            "(现在|当前|此刻|手机|系统)?(是|的)?" +
            "(几点|几点了|几点钟|几点钟了|什么时间|啥时间|时间)(了|呢|啊|呀|吗)?$"
    )
    private val zoneQuery = Regex("^(现在|当前|手机|设备|这个手机)?(的)?(时区|时区是什么|时区是啥|timezone|timezone是什么|timezone是啥)(是|在)?(哪里|哪儿|什么|啥)?$")
    /**
     * English patterns list whole phrases without spaces or apostrophes because normalize strips
     * them; "What's the time now?" becomes whatsthetimenow.
     */
    private val englishDateQuery = Regex("^(whatisthedate|whatsthedate|whatistodaysdate|whatstodaysdate|todaysdate|whatdateisit|whatdayisit|whatdayistoday|whatistoday|whatstoday)(today|now)?$")
    private val englishTimeQuery = Regex("^(whatisthetime|whatsthetime|whattimeisit|currenttime|thetime|time)(today|now)?$")
    private val englishZoneQuery = Regex("^(whattimezone|whatisthetimezone|whatsthetimezone|timezone)(now|today)?$")

    /**
     * 仅限极短、无上下文依赖的事实问题；其余情况返回 null。
     */
    fun reply(
        text: String,
        now: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault()
    ): String? {
        val query = normalize(text)
        // Long inputs are left to the caller even if they contain a date or time phrase.
        if (query.isEmpty() || query.length > 40) return null

        if (weatherWords.any { query.contains(it) } && ledgerWords.none { query.contains(it) }) {
            return WEATHER_REPLY
        }

        val asksDate = dateQuery.matches(query) || englishDateQuery.matches(query)
        val asksTime = timeQuery.matches(query) || englishTimeQuery.matches(query)
        val asksZone = zoneQuery.matches(query) || englishZoneQuery.matches(query)
        return when {
            // Zone takes precedence, and date plus time together produce one combined sentence.
            asksZone -> "你手机的时区是 ${zone.id}（${offsetLabel(now, zone)}）。"
            asksDate && asksTime ->
                "今天是 ${dateLabel(now, zone)}，现在是 ${timeLabel(now, zone)}（${offsetLabel(now, zone)}）。"

            asksDate -> "今天是 ${dateLabel(now, zone)}。"
            asksTime -> "现在是 ${timeLabel(now, zone)}（${offsetLabel(now, zone)}），今天是 ${dateLabel(now, zone)}。"
            else -> null
        }
    }

    fun systemClock(
        now: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault()
    ): String {
        return "今天是 ${dateLabel(now, zone)}，现在是 ${timeLabel(now, zone)}（${zone.id}，${offsetLabel(now, zone)}）。" +
            "日期、星期、时间以这里为准，不要凭记忆猜。"
    }

    fun dateLabel(now: Long, zone: TimeZone = TimeZone.getDefault()): String {
        val calendar = calendar(now, zone)
        val weekdays = "日一二三四五六"
        // DAY_OF_WEEK runs from 1 for Sunday, so Sunday maps to index 0, 日.
        val weekday = weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1]
        // MONTH is zero-based, hence the plus one.
        return "${calendar.get(Calendar.YEAR)}年${calendar.get(Calendar.MONTH) + 1}月" +
            "${calendar.get(Calendar.DAY_OF_MONTH)}日，星期$weekday"
    }

    fun timeLabel(now: Long, zone: TimeZone = TimeZone.getDefault()): String {
        val calendar = calendar(now, zone)
        return String.format(
            Locale.ROOT,
            "%02d:%02d",
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE)
        )
    }

    fun offsetLabel(now: Long, zone: TimeZone = TimeZone.getDefault()): String {
        // The offset includes daylight saving at now; 330 minutes gives UTC+5:30, and -180 gives
        // UTC-3.
        val minutes = zone.getOffset(now) / 60_000
        val sign = if (minutes < 0) "-" else "+"
        val absolute = kotlin.math.abs(minutes)
        val hours = absolute / 60
        val remainder = absolute % 60
        return if (remainder == 0) "UTC$sign$hours" else String.format(Locale.ROOT, "UTC%s%d:%02d", sign, hours, remainder)
    }

    private fun calendar(now: Long, zone: TimeZone): Calendar =
        Calendar.getInstance(zone).apply { timeInMillis = now }

    /**
     * Lowercases and removes whitespace plus common Chinese and ASCII punctuation so the anchored
     * patterns can match.
     */
    private fun normalize(text: String): String =
        text.lowercase(Locale.ROOT)
            .replace(Regex("[\\s，。！？、,.!?：:；;~～'’\"]"), "")
}
