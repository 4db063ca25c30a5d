/*
 * Turns transactions, savings goals and savings entries into a fixed list of achievements, each
 * with clamped progress and an unlock time, and a summary for display. Each group is handled by
 * its own pass over time-sorted data. Day and month keys come from the two calendar helpers, so
 * streaks depend on the device's local time zone. The caller supplies `now`, and every record
 * after it is ignored, so results are reproducible for a given instant.
 */
package plan.jiyiho.cn.tally.core

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.math.roundToInt

// 成就中心（纯函数）：从交易、储蓄目标、储蓄记录算出开始、习惯、存钱、整理四组成就；
// 解锁日期由同一遍历记录，进度每次都从数据现算。
// 天与月按本地时区分组。
//
// 成就条件：
//   首笔记录 / 首笔收入(income) / 首次转账(transfer) / 首次还款(repayment)——取有效记录
//   （live、非 adjust、occurred_at ≤ now）里该类型最早一笔
//   累计记录 7 / 30 天——按每天第一条有效交易计数
//   连续记录 7 / 30 天——最长的连续有记录天数，缺一天算断
//   累计 100 笔——解锁日是第 100 笔的 occurred_at（不是统计当天）
//   记账满 1 年——最早有效交易所在天到今天跨满 365 天（按天数判定），
//     解锁日是最早那笔交易 + 365 天
//   第 1 / 第 3 个储蓄目标——按 savingsEverCompletedAt 累计，解锁日取第 N 个达成时刻
//   连续存入 3 个月——只看正额存入，按月分组算最长连串
//   用上 10 个分类 / 用上 5 个标签——按交易的 category_id（null 不计）与 tag_ids 计去重集合
// 已解锁按解锁日从新到旧，未解锁按完成度从高到低；
// 预览 = 两者依次拼接后的前 ACHIEVEMENT_PREVIEW_COUNT 个

const val ACHIEVEMENT_PREVIEW_COUNT = 4
/**
 * Serves both as the day threshold and, multiplied by 86,400,000 ms, as the offset added to the
 * first record's time to get the unlock moment.
 */
const val ACHIEVEMENT_YEAR_DAYS = 365

// 本地日期对应的 UTC 天号
private fun achEpochDay(ts: Long): Long {
    // The local calendar date is read here and rebuilt as midnight UTC below, so every moment of
    // one local day maps to the same integer, and consecutive local days differ by exactly 1 even
    // across a DST change.
    val c = GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = ts }
    val utc = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
        // `clear()` drops the construction-time milliseconds, which `set(...)` would otherwise
        // leave in place, so the key would not be exactly midnight.
        clear()
        set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
    }
    // `floorDiv` keeps pre-epoch days rounding down rather than toward zero.
    return Math.floorDiv(utc.timeInMillis, 86_400_000L)
}

/**
 * Months become a continuous integer: month 11 of year Y gives Y*12+11 and month 0 of Y+1 gives
 * Y*12+12, so adjacent months across a year boundary differ by 1.
 */
private fun achMonthIndex(ts: Long): Int {
    val c = GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = ts }
    return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH)
}

/**
 * Progress is clamped to [0, target]; the unlock lambda runs only once the clamped count reaches
 * target, so a date is never reported for an unfinished achievement.
 */
private fun ach(
    id: String,
    group: AchievementGroup,
    icon: String,
    title: String,
    description: String,
    target: Int,
    count: Int,
    unlockedAt: (() -> Long?)?
): Achievement {
    val current = count.coerceIn(0, target)
    return Achievement(id, group, icon, title, description, current, target, if (current >= target) unlockedAt?.invoke() else null)
}

fun achievementsOf(
    transactions: List<Transaction>,
    goals: List<SavingsGoal>,
    entries: List<SavingsEntry>,
    now: Long
): AchievementSummary {
    // The tie-breakers on created_at and id make the order fully deterministic, so "first" and the
    // 100th record are stable when timestamps collide.
    val live = transactions.filter { it.live && it.type != "adjust" && it.occurred_at <= now }
        .sortedWith(compareBy({ it.occurred_at }, { it.created_at }, { it.id }))

    // 首笔：三个首次成就各自取该类型最早一笔；全表最早一笔即首笔记录
    val first = live.firstOrNull()
    val firstIncome = live.firstOrNull { it.type == "income" }
    val firstTransfer = live.firstOrNull { it.type == "transfer" }
    val firstRepayment = live.firstOrNull { it.type == "repayment" }

    // 按天首条（遍历已是时间升序，第一次见到的 day 就是那天首条）
    val dayFirst = LinkedHashMap<Long, Long>()                 // epochDay → 当天首条 occurred_at
    // Insertion order equals ascending day order here, which the streak loop below relies on.
    for (t in live) dayFirst.putIfAbsent(achEpochDay(t.occurred_at), t.occurred_at)

    var days7At: Long? = null
    var days30At: Long? = null
    var daysSoFar = 0
    // After the loop `daysSoFar` is the count of distinct days; the 7th and 30th keys in order
    // give the unlock times.
    for (at in dayFirst.values) {
        daysSoFar++
        if (daysSoFar == 7) days7At = at
        if (daysSoFar == 30) days30At = at
    }

    // 连续：相邻天号连续累加；断了从 1 重起——最长串而非"当前串"（历史达成保留，且缺口算断）
    var streak = 0
    var bestStreak = 0
    var prevDay: Long? = null
    var streak7At: Long? = null
    var streak30At: Long? = null
    for ((day, at) in dayFirst) {
        streak = if (prevDay != null && day == prevDay + 1) streak + 1 else 1
        prevDay = day
        if (streak > bestStreak) bestStreak = streak
        // Only the first run to reach 7 is recorded: days 1–7, a gap, then days 10–16 give the
        // first entry of day 7.
        if (streak == 7 && streak7At == null) streak7At = at
        if (streak == 30 && streak30At == null) streak30At = at
    }

    // 用上 N 种：按第一次用到的日子；分类只数非空的 category_id
    val categoryIds = LinkedHashSet<String>()
    var categories10At: Long? = null
    val tagIds = LinkedHashSet<String>()
    var tags5At: Long? = null
    for (t in live) {
        // `add` is false for a repeat id, so the size check fires only on the transaction that
        // introduces the 10th distinct category.
        t.category_id?.let { if (categoryIds.add(it) && categoryIds.size == 10) categories10At = t.occurred_at }
        for (id in t.tag_ids) if (tagIds.add(id) && tagIds.size == 5) tags5At = t.occurred_at
    }

    // 记账满 1 年：最早那天到今天跨过 N 天；解锁日 = 最早那笔 + N 天的同一时刻
    val firstDay = first?.let { achEpochDay(it.occurred_at) }
    // Example: first record on day 100 and now on day 465 give 365, which meets the year
    // threshold.
    val ledgerDays = if (firstDay == null) 0L else (achEpochDay(now) - firstDay).coerceAtLeast(0L).coerceAtMost(106_751_991_167L)
    val year1At = if (ledgerDays >= ACHIEVEMENT_YEAR_DAYS && first != null) first.occurred_at + ACHIEVEMENT_YEAR_DAYS * 86_400_000L else null

    // 已达成的目标：只看 now 之前的储蓄记录，按达成时刻升序
    val pastEntries = entries.filter { it.occurred_at <= now }
    // Goals never completed drop out; ascending order lets index 0 and index 2 serve as the first
    // and third completion.
    val completions = goals.mapNotNull { savingsEverCompletedAt(it, pastEntries) }.sorted()

    // 连续存入 N 个月：只看正额入账，按月分组取最长连串
    val monthsSaved = LinkedHashMap<Int, Long>()               // 月 → 当月首条入账
    val inflows = entries.filter { it.live && it.amount_minor > 0 && it.occurred_at <= now }
        .sortedWith(compareBy({ it.occurred_at }, { it.created_at }, { it.id }))
    // Only the first positive inflow of each month is kept, in ascending month order for the
    // streak scan.
    for (e in inflows) monthsSaved.putIfAbsent(achMonthIndex(e.occurred_at), e.occurred_at)
    var monthStreak = 0
    var bestMonthStreak = 0
    var prevMonth: Int? = null
    var save3At: Long? = null
    for ((month, at) in monthsSaved) {
        monthStreak = if (prevMonth != null && month == prevMonth + 1) monthStreak + 1 else 1
        prevMonth = month
        if (monthStreak > bestMonthStreak) bestMonthStreak = monthStreak
        if (monthStreak == 3 && save3At == null) save3At = at
    }

    // The list order is fixed, with 15 entries in four groups; sorting below is stable, so ties
    // keep this order.
    val all = listOf(
        // 开始
        ach("first_txn", AchievementGroup.START, "pencil", "第一笔记录", "账本里出现第一笔记录", 1, live.size) { first?.occurred_at },
        ach("first_income", AchievementGroup.START, "arrow_in", "第一笔收入", "记下第一笔收入", 1, if (firstIncome != null) 1 else 0) { firstIncome?.occurred_at },
        ach("first_transfer", AchievementGroup.START, "repeat", "第一次转账", "完成一次账户之间的转账", 1, if (firstTransfer != null) 1 else 0) { firstTransfer?.occurred_at },
        ach("first_repayment", AchievementGroup.START, "card", "第一次还款", "记录一次信用卡或贷款还款", 1, if (firstRepayment != null) 1 else 0) { firstRepayment?.occurred_at },
        // 习惯（解锁日一律按"第 N 条时刻"，不是统计当天）
        ach("days_7", AchievementGroup.HABIT, "calendar", "记录 7 天", "账本里有 7 天留下过记录", 7, daysSoFar) { days7At },
        ach("days_30", AchievementGroup.HABIT, "calendar", "记录 30 天", "账本里有 30 天留下过记录", 30, daysSoFar) { days30At },
        ach("streak_7", AchievementGroup.HABIT, "star", "连续 7 天", "连续 7 天每天都有记录", 7, bestStreak) { streak7At },
        ach("streak_30", AchievementGroup.HABIT, "trending_up", "连续 30 天", "连续 30 天每天都有记录", 30, bestStreak) { streak30At },
        ach("txns_100", AchievementGroup.HABIT, "receipt", "累计 100 笔", "账本累计有 100 笔记录", 100, live.size) { live.getOrNull(99)?.occurred_at },
        ach("year_1", AchievementGroup.HABIT, "book_open", "记账满一年", "从第一笔记录起满 365 天", 365, ledgerDays.coerceAtMost(365L).toInt()) { year1At },
        // 存钱
        ach("goal_1", AchievementGroup.SAVINGS, "target", "第一个目标", "把任意一个攒钱目标攒到目标金额", 1, completions.size) { completions.getOrNull(0) },
        ach("goal_3", AchievementGroup.SAVINGS, "award", "三个目标", "累计达成 3 个攒钱目标", 3, completions.size) { completions.getOrNull(2) },
        ach("save_months_3", AchievementGroup.SAVINGS, "coins", "连续存入 3 个月", "连续 3 个月都有存入", 3, bestMonthStreak) { save3At },
        // 整理
        ach("categories_10", AchievementGroup.STEWARD, "tag", "用上 10 个分类", "在记录里用过 10 个分类", 10, categoryIds.size) { categories10At },
        ach("tags_5", AchievementGroup.STEWARD, "layers", "用上 5 个标签", "在记录里用过 5 个标签", 5, tagIds.size) { tags5At }
    )

    // Newest unlock comes first; an unlocked entry with a null time is treated as 0 and sinks to
    // the end.
    val unlocked = all.filter { it.unlocked }.sortedByDescending { it.unlocked_at ?: 0L }
    val locked = all.filter { !it.unlocked }.sortedByDescending { it.ratio }
    return AchievementSummary(
        all,
        unlocked.size,
        all.size,
        if (all.isEmpty()) 0 else (unlocked.size * 100.0 / all.size).roundToInt(),
        (unlocked + locked).take(ACHIEVEMENT_PREVIEW_COUNT)
    )
}

// 进度文案：当前 / 目标 + 单位，月份用"个月"
fun Achievement.progressText(): String = when (group) {
    // Only `txns_100` counts records; every other habit achievement measures days.
    AchievementGroup.HABIT -> when (id) {
        "txns_100" -> "$current / $target 笔"
        "year_1" -> "$current / $target 天"
        else -> "$current / $target 天"
    }
    AchievementGroup.SAVINGS -> when (id) {
        "goal_1", "goal_3" -> "$current / $target 个目标"
        else -> "$current / $target 个月"    // save_months_3
    }
    AchievementGroup.STEWARD -> when (id) {
        "categories_10" -> "$current / $target 个分类"
        else -> "$current / $target 个标签"  // tags_5
    }
    // Start achievements have target 1, so no unit is shown.
    AchievementGroup.START -> "$current / $target"
}
