/*
 * Shows one month of transactions as a day grid with each day's net amount, a month overview card,
 * and the entries of a selected day. CalendarPane keeps the month offset and the selected day as
 * saved state. From the given transactions it derives the month range, per-day totals, month and
 * comparison summaries and the month bounds through the private helpers, then passes the results
 * to CalendarCard, OverviewCard and DayCard. Days are identified by local day starts:
 * calendarWeeks builds its cells in the same form as today, selectedDay and the totals keys, so
 * lookups and equality checks line up. Arrow taps move the offset within the computed bounds, a
 * day tap sets selectedDay, and an entry tap sets nav.detail.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.abs
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.core.DayTotal
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.PeriodSummary
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.TimeRange
import plan.jiyiho.cn.tally.core.dailyTotals
import plan.jiyiho.cn.tally.core.displayCategoryPath
import plan.jiyiho.cn.tally.core.endOfDay
import plan.jiyiho.cn.tally.core.endOfMonthsAgo
import plan.jiyiho.cn.tally.core.expenseEntries
import plan.jiyiho.cn.tally.core.fullRange
import plan.jiyiho.cn.tally.core.inRange
import plan.jiyiho.cn.tally.core.liveTransactions
import plan.jiyiho.cn.tally.core.periodSummary
import plan.jiyiho.cn.tally.core.startOfDay
import plan.jiyiho.cn.tally.core.transactionAccountLabel
import plan.jiyiho.cn.tally.core.transactionCurrency
import plan.jiyiho.cn.tally.core.transactionTitle
import plan.jiyiho.cn.tally.core.formatDateFull
import plan.jiyiho.cn.tally.core.monthFullLabel
import plan.jiyiho.cn.tally.core.monthKey
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.CardNote
import plan.jiyiho.cn.tally.ui.IconTile
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.ProgressTrack
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressRow
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.rememberWideLayout
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.tickOnPress
import plan.jiyiho.cn.tally.ui.theme.Layout
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 日历面板：月历热图 + 月度概览 + 选中日流水。 */
@Composable
fun CalendarPane(
    nav: Nav,
    transactions: List<Transaction>,
    filterSummary: String?,
    onOpenFilters: () -> Unit,
    onClearFilters: () -> Unit,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(bottom = Layout.pageBottomClearance),
    header: LazyListScope.() -> Unit = {},
) {
    // The default currency is used to format every amount on this screen and as the fallback when
    // the mixed-currency check resolves a transaction's currency.
    val currency = Store.settings.default_currency
    // The clock is read once per composition; today is the local start of that day and matches the
    // form of the calendar cells and the totals keys.
    val now = System.currentTimeMillis()
    val today = startOfDay(now)
    // Chooses between one side-by-side item and three stacked items in the LazyColumn below.
    val wide = rememberWideLayout()

    // 0 = 本月；每 +1 回退一个月。
    var offset by rememberSaveable { mutableIntStateOf(0) }
    // 0L means no day is selected: DayCard then shows a prompt, and the day range and entry list
    // are empty.
    var selectedDay by rememberSaveable { mutableLongStateOf(0L) }

    // Keyed only on transactions, so the bounds are recomputed when the data changes, not when the
    // clock moves.
    val bounds = remember(transactions) { calendarMonthBounds(transactions, System.currentTimeMillis()) }
    // Recomputed on every composition from now and offset; offset 0 is the month containing now,
    // and larger offsets are older months.
    val monthRange = calendarMonthRange(now, offset)
    // Per-day totals for the visible month, keyed by local day start. CalendarPane reads its size
    // as the count of recorded days and its last key as a default selection.
    val daily = remember(transactions, monthRange) { dailyTotals(transactions, monthRange) }
    val month = remember(transactions, monthRange) { periodSummary(transactions, monthRange) }
    val accounts = Store.accounts
    // Passes Store.accounts itself, while the accounts snapshot read above serves as the cache
    // key.
    val mixedCurrencies = remember(transactions, monthRange, accounts, currency) {
        calendarHasMixedCurrencies(transactions, monthRange, Store.accounts, currency)
    }
    // Keyed on today rather than now, so the value refreshes when the date rolls over or the month
    // changes, not on every recomposition.
    val elapsedDays = remember(today, offset) { calendarElapsedDays(now, offset) }
    // For the current month this is a partial span of the previous month that matches today's day
    // number; for past months it is the whole month before.
    val comparisonRange = remember(today, offset) { calendarComparisonRange(now, offset) }
    val comparisonMonth = remember(transactions, comparisonRange) { periodSummary(transactions, comparisonRange) }
    // Only the two expense totals and whether the current month is shown affect the label, the
    // text and the direction.
    val trend = remember(month.expense_minor, comparisonMonth.expense_minor, offset) {
        calendarComparison(month.expense_minor, comparisonMonth.expense_minor, offset == 0)
    }
    // Integer division in minor units, for example 10000 over 7 elapsed days gives 1428. The guard
    // yields 0 rather than dividing by zero.
    val dailyAverage = if (elapsedDays > 0) month.expense_minor / elapsedDays else 0L
    // The budget applies only to the current month; 0 makes OverviewCard skip the budget block.
    val budgetMinor = if (offset == 0) Store.settings.monthly_budget_minor else 0L

    // 切月或数据变化时重选默认日：本月优先今天，否则取最后一个有流水的日子；空的往月不选。
    LaunchedEffect(monthRange.start, daily.isEmpty()) {
        // Worked cases: current month with records today gives today. Current month without
        // records today but with records on other days gives the last key in daily. Current month
        // with no records gives today. A past month with records gives its last key. An empty past
        // month gives 0L (nothing selected). The effect reruns only when the month changes or the
        // month flips between empty and non-empty, so a day the user picked survives edits.
        selectedDay = when {
            offset == 0 && daily.containsKey(today) -> today
            daily.isNotEmpty() -> daily.keys.last()
            offset == 0 -> today
            else -> 0L
        }
    }

    // The selected day spans from its local start to endOfDay of that start.
    val dayRange = if (selectedDay != 0L) TimeRange(selectedDay, endOfDay(selectedDay)) else null
    // Null when nothing is selected or the selected day has no totals; DayCard then shows zeros.
    val dayTotal = daily[selectedDay]
    // dayRange is derived from selectedDay, so transactions and selectedDay are enough as cache
    // keys.
    val dayList = remember(transactions, selectedDay) {
        if (dayRange == null) emptyList() else calendarDayEntries(transactions, dayRange)
    }

    // The caller's header items come first, then the calendar content, then the footnote.
    LazyColumn(modifier = modifier.fillMaxSize(), state = state, contentPadding = contentPadding) {
        header()
        if (wide) {
            // In the wide layout the calendar and both cards share one list item, so they scroll
            // together.
            item(key = "wide") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Space.s3),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each column has weight 1f, so the calendar and the cards split the width
                    // evenly.
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // onNext refuses to go past -bounds.forward. onPrev has no guard here; the
                        // header instead passes canPrev to the back arrow as its enabled flag.
                        CalendarCard(
                            offset, bounds, monthRange, daily, currency, today, selectedDay,
                            onPrev = { offset += 1 },
                            onNext = { if (offset > -bounds.forward) offset -= 1 },
                            onToday = { offset = 0 },
                            onSelect = { d -> selectedDay = d },
                        )
                    }
                    // The overview and day cards stack with 14.dp between them, to the right of
                    // the calendar.
                    Column(
                        modifier = Modifier.weight(1f).padding(start = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        OverviewCard(month, daily.size, dailyAverage, trend, budgetMinor, currency, mixedCurrencies)
                        DayCard(nav, selectedDay, dayTotal, dayList, currency)
                    }
                }
            }
        } else {
            // In the narrow layout, stable keys let the list keep item state across
            // recompositions.
            item(key = "calendar") {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Space.s3),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CalendarCard(
                        offset, bounds, monthRange, daily, currency, today, selectedDay,
                        onPrev = { offset += 1 },
                        onNext = { if (offset > -bounds.forward) offset -= 1 },
                        onToday = { offset = 0 },
                        onSelect = { d -> selectedDay = d },
                    )
                }
            }
            item(key = "overview") {
                OverviewCard(month, daily.size, dailyAverage, trend, budgetMinor, currency, mixedCurrencies)
            }
            item(key = "day") {
                DayCard(nav, selectedDay, dayTotal, dayList, currency)
            }
        }

        // This footnote is appended after the calendar content in both layouts.
        item(key = "note") {
            Text(
                "日历只统计已完成的收支,不含未来或待办项。",
                modifier = Modifier.padding(vertical = 4.dp),
                color = s.inkTertiary,
                fontSize = Type.xs,
            )
        }
    }
}

// ── 数据派生 ───────────────────────────

/** 可回退（back）/ 可前进（forward）的月数。 */
data class CalMonthBounds(val back: Int, val forward: Int)

/** 选中日的一条流水：支出条目带分期序号。 */
data class CalEntry(val txn: Transaction, val at: Long, val amountMinor: Long, val installmentIndex: Int?, val income: Boolean)

/**
 * FLAT covers equal totals or both totals at zero or below. NONE covers a previous total at zero
 * or below with a positive current total, where no percentage can be formed. OverviewCard maps
 * each direction to a color.
 */
enum class CalTrendDirection { UP, DOWN, FLAT, NONE }

/** 与上月对比：标签、读数与方向。 */
data class CalTrend(val label: String, val text: String, val direction: CalTrendDirection)

/** 当前筛选一行：点文字改筛选，点「清除」去掉筛选。 */
@Composable
internal fun FilterSummaryRow(summary: String, onOpen: () -> Unit, onClear: () -> Unit) {
    /**
     * The summary text takes the remaining width and ellipsizes to one line; the clear label is a
     * separate tap target at its natural width.
     */
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.sm)).background(s.violetBg)
            .padding(horizontal = Space.s3, vertical = Space.s2),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("筛选：$summary", Modifier.weight(1f).pressable(onOpen), color = s.violetDeep, fontSize = Type.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("清除", Modifier.pressable(onClear), color = s.violetDeep, fontSize = Type.sm, fontWeight = FontWeight.W600)
    }
}

/** 点日流水打开详情。 */
private fun openEntry(nav: Nav, entry: CalEntry) { nav.detail = entry.txn }

/**
 * An empty icon name falls back to the "tag" icon key.
 */
private fun categoryIconKey(icon: String): String = icon.ifEmpty { "tag" }

/**
 * The category's stored color string is turned into the icon tint by settingsHexColor.
 */
private fun categoryTint(color: String): Color = settingsHexColor(color)

/**
 * The same color at 14% alpha forms the icon tile background.
 */
private fun categoryWash(color: String): Color = settingsHexColor(color).copy(alpha = 0.14f)

/**
 * Upper limit, in months, on both how far back and how far forward the calendar can move: 6000
 * months, or 500 years.
 */
private const val CAL_MAX_MONTH_SPAN = 6000

/**
 * Maps a timestamp to a running month count: year Y and zero-based month M give Y*12+M. December
 * (M=11) of one year and January (M=0) of the next therefore differ by exactly 1, so subtracting
 * two indices gives the month distance.
 */
private fun calendarMonthIndex(ts: Long): Int {
    val c = GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = ts }
    return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH)
}

/**
 * Offset n spans from endOfMonthsAgo(now, n+1) to endOfMonthsAgo(now, n). The end of range n+1
 * therefore equals the start of range n, so consecutive months share one boundary.
 */
private fun calendarMonthRange(now: Long, offset: Int): TimeRange =
    TimeRange(
        endOfMonthsAgo(now, offset + 1),
        endOfMonthsAgo(now, offset),
    )

/** 可回退 / 可前进的月数：覆盖所有有记录的月份，各自不超过 CAL_MAX_MONTH_SPAN。 */
private fun calendarMonthBounds(transactions: List<Transaction>, now: Long): CalMonthBounds {
    // Month index of the current time, used as the reference for every recorded month.
    val current = calendarMonthIndex(now)
    // Collects the months of all live transactions and, separately, of all expense entries across
    // the full range. Expense entries carry their own occurred_at, so their months are added on
    // their own.
    val months = buildSet {
        liveTransactions(transactions).forEach { txn ->
            add(calendarMonthIndex(txn.occurred_at))
        }
        expenseEntries(transactions, fullRange()).forEach { entry ->
            add(calendarMonthIndex(entry.occurred_at))
        }
    }
    var back = 0
    var forward = 0
    // delta is positive for past months and negative for future ones. With a current index of 100
    // and records at 95 and 102, back becomes 5 and forward 2. With no records, both stay 0 and
    // both arrows are disabled.
    months.forEach { month ->
        val delta = current - month
        if (delta > back) back = delta
        if (-delta > forward) forward = -delta
    }
    // Each direction is capped separately at CAL_MAX_MONTH_SPAN.
    return CalMonthBounds(
        back.coerceAtMost(CAL_MAX_MONTH_SPAN),
        forward.coerceAtMost(CAL_MAX_MONTH_SPAN),
    )
}

/**
 * Only incomes and expense entries in the range are considered. Each contributes the currency
 * resolved by transactionCurrency, with the default currency as the fallback.
 */
private fun calendarHasMixedCurrencies(
    transactions: List<Transaction>,
    range: TimeRange,
    accounts: List<Account>,
    fallback: String,
): Boolean {
    val currencies = buildSet {
        liveTransactions(transactions).forEach { txn ->
            if (txn.type == "income" && inRange(txn.occurred_at, range)) {
                add(transactionCurrency(txn, accounts, fallback))
            }
        }
        expenseEntries(transactions, range).forEach { entry ->
            add(transactionCurrency(entry.transaction, accounts, fallback))
        }
    }
    // True only when at least two distinct currency codes appear; an empty month gives false.
    return currencies.size > 1
}

/** 选中日流水：当天收入，再接支出条目（带分期序号），全部按时间倒序。 */
private fun calendarDayEntries(transactions: List<Transaction>, day: TimeRange): List<CalEntry> {
    // Incomes are added first, then expense entries, and the sort is applied last.
    val out = mutableListOf<CalEntry>()
    liveTransactions(transactions).forEach { txn ->
        if (txn.type == "income" && inRange(txn.occurred_at, day)) {
            // An income shows its whole amount at its own time and never has an installment
            // number.
            out += CalEntry(txn, txn.occurred_at, txn.amount_minor, null, true)
        }
    }
    // Each expense entry keeps its own time and amount, which is how an installment lands on its
    // own day with its index.
    expenseEntries(transactions, day).forEach { entry ->
        out += CalEntry(entry.transaction, entry.occurred_at, entry.amount_minor,
            entry.installment_index, false)
    }
    // sortedByDescending is stable, so entries with the same timestamp keep the
    // income-before-expense order.
    return out.sortedByDescending { it.at }
}

// ── 月度对比 ───────────────────────────

/** 已过天数：本月为今天的日号，往月为该月总天数。 */
private fun calendarElapsedDays(now: Long, offset: Int): Int {
    // The calendar uses the default time zone, the same zone used for the month index and the
    // calendar cells.
    val cal = GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = now }
    return if (offset == 0) {
        // In the current month the elapsed count is today's day number: on the 10th, 10 days,
        // which becomes the divisor of the daily average.
        cal.get(Calendar.DAY_OF_MONTH)
    } else {
        // Moves back offset months, then takes that month's actual length, for example 28 or 29
        // for a February and 31 for a 31-day month.
        cal.add(Calendar.MONTH, -offset)
        cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }
}

/**
 * 对比区间：往月取上一个整月；本月取上月 1 日至与今天同日号那天（按上月天数截断）为止，
 * 右端不超过上月结束。
 */
private fun calendarComparisonRange(now: Long, offset: Int): TimeRange {
    // previous is the month range one step older than the shown month, built the same way as the
    // shown month's range.
    val previous = calendarMonthRange(now, offset + 1)
    if (offset != 0) return previous
    // For the current month, cursor starts at previous.start and takes today's day number, capped
    // at the actual length of cursor's month. Today on day 31 against a 30-day month gives day 30.
    val cursor = GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = previous.start }
    val clampedNow = GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = now }
    cursor.set(
        Calendar.DAY_OF_MONTH,
        clampedNow.get(Calendar.DAY_OF_MONTH).coerceAtMost(cursor.getActualMaximum(Calendar.DAY_OF_MONTH)),
    )
    // The end of that day becomes the end of the comparison span.
    val end = endOfDay(cursor.timeInMillis)
    // The cap keeps the end from passing the previous month's end.
    return TimeRange(previous.start, end.coerceAtMost(previous.end))
}

private fun calendarComparison(
    currentExpense: Long,
    previousExpense: Long,
    currentMonth: Boolean,
): CalTrend {
    // The label says "same period of last month" for the current month and "last month" otherwise.
    val label = if (currentMonth) "较上月同期" else "较上月"
    // A previous total of zero or less cannot serve as a percentage base.
    if (previousExpense <= 0) {
        return if (currentExpense <= 0) CalTrend(label, "持平", CalTrendDirection.FLAT)
        else CalTrend(label, "—", CalTrendDirection.NONE)
    }
    val delta = currentExpense - previousExpense
    if (delta == 0L) return CalTrend(label, "持平", CalTrendDirection.FLAT)
    // The change is taken relative to the previous total, rounded, with at least 1. Previous 30000
    // and current 30100 give 0.33%, which rounds to 0 and is raised to "↑1%". Previous 20000 and
    // current 15000 give "↓25%".
    val percent = (abs(delta) * 100.0 / previousExpense).roundToInt().coerceAtLeast(1)
    return CalTrend(label, "${if (delta > 0) "↑" else "↓"}$percent%",
        if (delta > 0) CalTrendDirection.UP else CalTrendDirection.DOWN)
}

// ── 月历 ────────────────────────────────

@Composable
internal fun CalendarCard(
    offset: Int,
    bounds: CalMonthBounds,
    range: TimeRange,
    totals: Map<Long, DayTotal>,
    currency: String,
    today: Long,
    selectedDay: Long,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onToday: () -> Unit,
    onSelect: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(modifier, Space.s3) {
        // BoxWithConstraints supplies maxWidth. A 300.dp card gives (300 − 36)/7 ≈ 37.7.dp per
        // row, so cells stay near square. Widths below 232.dp fall back to 28.dp.
        BoxWithConstraints {
            // 格高随卡宽自适应，最小 28.dp。
            val cellHeight = ((maxWidth - 6.dp * 6) / 7).coerceAtLeast(28.dp)
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                // canPrev and canNext use the same limits as the onNext guard in CalendarPane, so
                // the arrows grey out exactly at the ends of the recorded months.
                CalendarMonthHead(
                    offset = offset,
                    range = range,
                    canPrev = offset < bounds.back,
                    canNext = offset > -bounds.forward,
                    onPrev = onPrev,
                    onNext = onNext,
                    onToday = onToday,
                )
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // Labels start on Monday, matching the Monday-based columns that
                        // calendarWeeks builds.
                        weekLabelsOf(AppLanguage.current()).forEach {
                            Text(
                                it,
                                modifier = Modifier.weight(1f),
                                color = s.inkTertiary,
                                fontSize = Type.xs,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // Each week is a fixed-height row of seven weighted slots; null slots become
                    // spacers so the day columns stay aligned.
                    calendarWeeks(range.start).forEach { week ->
                        Row(modifier = Modifier.fillMaxWidth().height(cellHeight)) {
                            week.forEach { cell ->
                                if (cell == null) {
                                    Spacer(Modifier.weight(1f))
                                } else {
                                    // The cell's local day start is used both to look up its total
                                    // and to compare with the selected day and today.
                                    DayCell(
                                        day = cell,
                                        total = totals[cell],
                                        currency = currency,
                                        selected = cell == selectedDay,
                                        today = cell == today,
                                        onClick = { onSelect(cell) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 某日在月历中的（行, 列）；未选日或不在本月时为 null。 */
internal fun calendarCellOf(weeks: List<List<Long?>>, day: Long): Pair<Int, Int>? {
    // 0L, the no-selection value, never matches a cell.
    if (day == 0L) return null
    // Returns the first row and column holding the day; a day outside the grid gives null.
    weeks.forEachIndexed { row, week ->
        val column = week.indexOf(day)
        if (column >= 0) return row to column
    }
    return null
}

/** 月份标题 + 切月箭头。 */
@Composable
internal fun CalendarMonthHead(
    offset: Int,
    range: TimeRange,
    canPrev: Boolean,
    canNext: Boolean,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onToday: () -> Unit,
) {
    val s = s
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The title comes from the month key of the range start.
        Text(
            text = monthFullLabel(monthKey(range.start)),
            modifier = Modifier.weight(1f),
            color = s.ink,
            fontSize = Type.body,
            fontWeight = FontWeight.W600,
            maxLines = 1,
        )
        // 不在本月时显示「今天」按钮。
        if (offset != 0) {
            // The today pill sets the offset back to 0; the selected day is then reset by the
            // LaunchedEffect in CalendarPane.
            Row(
                modifier = Modifier
                    .pressable(onToday)
                    .height(28.dp)
                    .clip(CircleShape)
                    .background(s.violetBg)
                    .border(1.dp, s.violet.copy(alpha = 0.14f), CircleShape)
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("今天", color = s.violetDeep, fontSize = 10.5.sp, fontWeight = FontWeight.W600) }
            Spacer(Modifier.width(Space.s2))
        }
        // Both arrows are always drawn; at a limit they are disabled rather than removed, so the
        // header layout does not shift.
        CalArrow("chevron_left", "上一个月", canPrev, onPrev)
        Spacer(Modifier.width(6.dp))
        CalArrow("chevron_right", "下一个月", canNext, onNext)
    }
}

/**
 * A 32.dp round button. When disabled, its icon is drawn at 32% alpha, and enabled is passed on to
 * pressable. The content description is run through I18n.translate.
 */
@Composable
private fun CalArrow(icon: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    val s = s
    val tint = if (enabled) s.inkSecondary else s.inkSecondary.copy(alpha = 0.32f)
    Box(
        modifier = Modifier
            .size(32.dp)
            .pressable(onClick, enabled)
            .clip(CircleShape)
            .background(s.surface)
            .border(1.dp, s.border, CircleShape)
            .semantics { contentDescription = I18n.translate(description) },
        contentAlignment = Alignment.Center,
    ) {
        TallyIcon(icon, color = tint, size = 15.dp)
    }
}

/** 月历格：前补空格 → 每天一格 → 末尾补齐整周（null 为空格），按 7 天分行。 */
internal fun calendarWeeks(monthStart: Long): List<List<Long?>> {
    val cal = GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = monthStart }
    // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and (d+5)%7 turns it into Monday=0 … Sunday=6.
    // Monday gives (2+5)%7 = 0 and Sunday gives (1+5)%7 = 6, which is the number of leading blank
    // cells.
    val firstWeekday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
    val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    // 42 is six full weeks, enough for the longest grid.
    val cells = ArrayList<Long?>(42)
    // Leading nulls push day 1 into its weekday column.
    repeat(firstWeekday) { cells.add(null) }
    repeat(daysInMonth) {
        // Each cell holds a local day start, the same form as today and selectedDay, so the
        // equality checks and the totals lookup by key match. The cursor steps by calendar day,
        // and startOfDay keeps each cell in that form.
        cells.add(startOfDay(cal.timeInMillis))
        cal.add(Calendar.DAY_OF_MONTH, 1)
    }
    // Trailing nulls complete the last week. A month starting on Wednesday (2 blanks) with 31 days
    // has 33 cells, which are padded to 35, giving five rows.
    while (cells.size % 7 != 0) cells.add(null)
    // Each chunk of seven cells is one Monday-to-Sunday row.
    return cells.chunked(7)
}

// 周一为首；随语言。
internal fun weekLabelsOf(lang: I18n.Lang): List<String> = when (lang) {
    I18n.Lang.EN -> listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su")
    I18n.Lang.JA -> listOf("月", "火", "水", "木", "金", "土", "日")
    I18n.Lang.KO -> listOf("월", "화", "수", "목", "금", "토", "일")
    else -> listOf("一", "二", "三", "四", "五", "六", "日")
}

/**
 * Fills its weighted slot at full row height. The day number turns bold violet when the day is
 * selected or is today. The amount line appears only for days that have a total.
 */
@Composable
internal fun RowScope.DayCell(
    day: Long,
    total: DayTotal?,
    currency: String,
    selected: Boolean,
    today: Boolean,
    onClick: () -> Unit,
) {
    val s = s
    val cal = GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = day }
    val number = cal.get(Calendar.DAY_OF_MONTH)
    // 净额着色：正为收入色，负为支出色，零为正文色。
    val amountColor = if (total != null && total.net_minor != 0L) {
        if (total.net_minor > 0) s.positive else s.expense
    } else {
        s.ink
    }
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .padding(1.dp)
            .tickOnPress(!selected)
            .pressable(onClick)
            .padding(vertical = 5.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = number.toString(),
                color = if (!selected && !today) s.inkSecondary else s.violetDeep,
                fontSize = 11.sp,
                fontWeight = if (!selected && !today) FontWeight.W400 else FontWeight.W600,
                lineHeight = 13.sp,
                maxLines = 1,
            )
            // The total is shown signed, without a currency symbol and without grouping, so it
            // fits the narrow cell.
            if (total != null) {
                Text(
                    text = compactAmount(total.net_minor, currency, signed = true, symbol = false, grouped = false),
                    modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
                    color = amountColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.W600,
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * A rise in spending is colored as expense and a fall as positive. The budget block appears only
 * for a positive budget, and the currency note only when the month mixes currencies.
 */
@Composable
internal fun OverviewCard(
    summary: PeriodSummary,
    days: Int,
    dailyAverage: Long,
    trend: CalTrend,
    budgetMinor: Long,
    currency: String,
    mixedCurrencies: Boolean,
) {
    val trendColor = when (trend.direction) {
        CalTrendDirection.UP -> s.expense
        CalTrendDirection.DOWN -> s.positive
        CalTrendDirection.FLAT -> s.inkSecondary
        CalTrendDirection.NONE -> s.inkTertiary
    }
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            SectionTitle("收支概览")
            OverviewLine("收入", Privacy.amount(summary.income_minor, currency), valueColor = s.positive)
            OverviewLine("支出", Privacy.amount(summary.expense_minor, currency), valueColor = s.expense)
            OverviewLine("日均支出", Privacy.amount(dailyAverage, currency))
            // The trend row uses a smaller label because its label is a comparison phrase rather
            // than a metric name.
            OverviewLine(trend.label, trend.text, valueColor = trendColor, labelSize = Type.xs)
            Rule()
            OverviewLine(
                "结余",
                Privacy.signed(summary.net_minor, currency, true),
                emphasis = true,
                valueColor = if (summary.net_minor > 0) s.positive
                    else if (summary.net_minor < 0) s.expense else s.ink,
            )
            // days is the number of days with totals in the month; the line is hidden when there
            // are none.
            if (days > 0) {
                Text(
                    text = "$days 天有记录",
                    color = s.inkTertiary,
                    fontSize = Type.xs,
                )
            }
            // The caller passes 0 for any month other than the current one, so past months never
            // show budget progress.
            if (budgetMinor > 0) {
                Rule()
                BudgetProgress(summary.expense_minor, budgetMinor, currency)
            }
            if (mixedCurrencies) {
                CardNote("该月含多种币种：合计仅按 $currency 口径展示，各币种不折算、不相加。")
            }
        }
    }
}

/** 本月预算进度。 */
@Composable
private fun BudgetProgress(expenseMinor: Long, budgetMinor: Long, currency: String) {
    val s = s
    // Spending exactly equal to the budget counts as not over.
    val over = expenseMinor > budgetMinor
    val remain = budgetMinor - expenseMinor
    // The caller only renders this block with a positive budget, so the division has a non-zero
    // base. The ratio itself can exceed 1 when spending is over budget.
    val ratio = expenseMinor.toDouble() / budgetMinor
    // The percentage is capped between 0 and 999: 12000 spent against a 10000 budget shows 120%.
    val percent = (ratio * 100).roundToInt().coerceIn(0, 999)
    val accent = if (over) s.expense else s.inkSecondary
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "本月预算",
                modifier = Modifier.weight(1f),
                color = s.inkSecondary,
                fontSize = Type.sm,
            )
            Text("已用", color = s.inkTertiary, fontSize = Type.xs)
            Text(
                "$percent%",
                modifier = Modifier.padding(start = 2.dp),
                color = if (over) s.expense else s.inkTertiary,
                fontSize = Type.xs,
                fontWeight = if (over) FontWeight.W600 else FontWeight.Normal,
            )
        }
        // The track receives the raw ratio.
        ProgressTrack(
            progress = ratio.toFloat(),
            thickness = 6.dp,
            color = if (over) s.expense else s.violet,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (over) "已超出" else "剩余",
                color = accent,
                fontSize = Type.xs,
            )
            Text(
                Privacy.amount(if (over) -remain else remain, currency, true),
                modifier = Modifier.padding(start = 4.dp),
                color = accent,
                fontSize = Type.xs,
                fontWeight = if (over) FontWeight.W600 else FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
}

/**
 * The label takes the remaining width and ellipsizes, while the value keeps its natural width.
 * emphasis darkens and bolds the label.
 */
@Composable
private fun OverviewLine(
    label: String,
    value: String,
    emphasis: Boolean = false,
    valueColor: Color = s.ink,
    labelSize: TextUnit = Type.sm,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (emphasis) s.ink else s.inkSecondary,
            fontSize = labelSize,
            fontWeight = if (emphasis) FontWeight.W600 else FontWeight.W400,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(Space.s2))
        Text(
            value,
            color = valueColor,
            fontSize = Type.body,
            fontWeight = FontWeight.W600,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 选中日详情：日期标题 + 收入/支出/结余 + 当天流水。 */
@Composable
internal fun DayCard(
    nav: Nav,
    day: Long,
    total: DayTotal?,
    list: List<CalEntry>,
    currency: String,
    modifier: Modifier = Modifier,
) {
    val s = s
    Card(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            // With no day selected, only the prompt is shown, and the rest of the column is
            // skipped by returning from the lambda.
            if (day == 0L) {
                Muted("点一天查看当天流水")
                return@Column
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = formatDateFull(day),
                    modifier = Modifier.weight(1f),
                    color = s.ink,
                    fontSize = Type.h2,
                    fontWeight = FontWeight.W600,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The count is of the merged income and expense entries listed below.
                if (list.isNotEmpty()) {
                    Text(
                        text = "共 ${list.size} 笔",
                        modifier = Modifier.padding(start = Space.s2),
                        color = s.inkTertiary,
                        fontSize = Type.xs,
                        maxLines = 1,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // A day without a total shows zero for all three metrics.
                DayMetric("收入", Privacy.amount(total?.income_minor ?: 0L, currency), s.positive, Modifier.weight(1f))
                DayMetric(
                    "支出",
                    Privacy.amount(total?.expense_minor ?: 0L, currency),
                    s.expense,
                    Modifier.weight(1f),
                )
                DayMetric(
                    "结余",
                    Privacy.signed(total?.net_minor ?: 0L, currency, true),
                    if ((total?.net_minor ?: 0L) > 0) s.positive
                    else if ((total?.net_minor ?: 0L) < 0) s.expense else s.ink,
                    Modifier.weight(1f),
                )
            }

            if (list.isEmpty()) {
                Rule()
                Muted("这一天没有记录")
            } else {
                Rule()
                // Rules go between rows only, not after the last one.
                list.forEachIndexed { index, entry ->
                    CalEntryRow(entry, currency) { openEntry(nav, entry) }
                    if (index != list.lastIndex) Rule()
                }
            }
        }
    }
}

/**
 * A small label-over-value block; three of them share a row through equal weights.
 */
@Composable
private fun DayMetric(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Text(
            label,
            color = s.inkSecondary,
            fontSize = Type.xs,
        )
        Text(
            value,
            modifier = Modifier.padding(top = 2.dp),
            color = color,
            fontSize = Type.sm,
            fontWeight = FontWeight.W600,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun CalEntryRow(entry: CalEntry, currency: String, onClick: () -> Unit) {
    val s = s
    // A null category id, or an id missing from Store.categories, leaves category null.
    val category = entry.txn.category_id?.let { id -> Store.categories.firstOrNull { it.id == id } }
    // Without a category, the icon shows the direction of the money instead, and the plain tile
    // colors are used.
    val iconKey = when {
        category != null -> categoryIconKey(category.icon)
        entry.income -> "arrow_in"
        else -> "arrow_out"
    }
    // The parts that are present (installment number, category path, account label) are joined
    // with " · ". When none are present, the second line is hidden.
    val detail = listOfNotNull(
        entry.installmentIndex?.let { "第 $it 期" },
        category?.let { displayCategoryPath(Store.categories, it.id) },
        transactionAccountLabel(entry.txn, Store.accounts),
    ).joinToString(" · ")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressRow(onClick)
            .padding(horizontal = Space.s2, vertical = Space.s2),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (category != null) {
            IconTile(
                name = iconKey,
                tint = categoryTint(category.color),
                bg = categoryWash(category.color),
                size = 28.dp,
                iconSize = 15.dp,
            )
        } else {
            IconTile(
                name = iconKey,
                size = 28.dp,
                iconSize = 15.dp,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = transactionTitle(entry.txn, Store.categories),
                color = s.ink,
                fontSize = Type.sm,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (detail.isNotEmpty()) {
                Text(
                    text = detail,
                    modifier = Modifier.padding(top = 1.dp),
                    color = s.inkTertiary,
                    fontSize = Type.xs,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // 收入显示原额，支出带负号。
        val amount = if (entry.income) {
            // Incomes are shown plain, expenses through signed with the amount negated.
            Privacy.amount(entry.amountMinor, currency)
        } else {
            Privacy.signed(-entry.amountMinor, currency, true)
        }
        Text(
            text = amount,
            color = if (entry.income) s.positive else s.expense,
            fontSize = Type.sm,
            fontWeight = FontWeight.W600,
            maxLines = 1,
        )
    }
}

/** 日历格内的简写金额：大额按语言用量级单位缩写，否则按 Money 格式。 */
private fun compactAmount(
    minor: Long,
    currency: String,
    signed: Boolean = false,
    symbol: Boolean = true,
    grouped: Boolean = true,
): String {
    // When Privacy.mask() is true, the amount is replaced by a fixed placeholder.
    if (Privacy.mask()) return "••"
    val neg = minor < 0
    // The absolute amount is divided by 100 to get major units, which decide which threshold
    // applies.
    val value = kotlin.math.abs(minor) / 100.0
    // 中文用 万/亿，英文用 k/b，韩文用 만/억。
    val lang = AppLanguage.current()
    // Negative values always get "-"; "+" appears only when signed is true and the value is above
    // zero; zero gets no sign.
    val sign = if (neg) "-" else if (signed && minor > 0) "+" else ""
    // With 1,234,500 minor the value is 12345. Chinese gives 12345/1e4 = 1.2345, shown as "1.2万";
    // EN gives 12.345, shown as "12.3k". Japanese falls into the else branch and uses 万.
    val body = when {
        value >= 1e8 -> unitBody(value / 1e8, bigUnit(lang))
        value >= 1e4 -> when (lang) {
            I18n.Lang.EN -> unitBody(value / 1e3, "k")
            I18n.Lang.KO -> unitBody(value / 1e4, "만")
            I18n.Lang.ZH_TW -> unitBody(value / 1e4, "萬")
            else -> unitBody(value / 1e4, "万")
        }
        // Only English abbreviates values between one thousand and ten thousand; other languages
        // show them in full.
        value >= 1e3 && lang == I18n.Lang.EN -> unitBody(value / 1e3, "k")
        else -> plainAmount(kotlin.math.abs(minor), currency, grouped = grouped)
    }
    // DayCell passes symbol=false, so calendar cells show only the sign and the body.
    return "$sign${if (symbol) Money.symbol(currency) else ""}$body"
}

/**
 * Unit for values of at least 1e8; languages other than EN, KO and ZH_TW fall into the else
 * branch.
 */
private fun bigUnit(lang: I18n.Lang): String = when (lang) {
    I18n.Lang.EN -> "b"
    I18n.Lang.KO -> "억"
    I18n.Lang.ZH_TW -> "億"
    else -> "亿"
}

/** 量级数字：小于 100 时保留一位小数（整数不带小数），否则取整，后接单位。 */
private fun unitBody(value: Double, suffix: String): String {
    // Below 100, the value is rounded to one decimal: 3.04 gives 3.0, which is whole and printed
    // as "3"; 12.35 gives "12.4". From 100 up it is rounded to a whole number: 250.6 gives "251".
    val body = if (value < 100) {
        val rounded = (value * 10).roundToLong() / 10.0
        // Locale.ROOT keeps the decimal separator a dot whatever the device locale.
        if (rounded % 1.0 == 0.0) "${rounded.toLong()}" else "%.1f".format(Locale.ROOT, rounded)
    } else {
        "${value.roundToLong()}"
    }
    return "$body$suffix"
}

/** 不带货币符号的完整金额，去掉末尾 .00。 */
private fun plainAmount(absMinor: Long, currency: String, grouped: Boolean = true): String {
    // Money.format output loses the currency symbol only when the text starts with it.
    val sym = Money.symbol(currency)
    var body = Money.format(absMinor, currency)
    if (body.startsWith(sym)) body = body.substring(sym.length)
    // With grouped false, commas are removed, so a body of 1,234.00 becomes 1234.00 and, after the
    // suffix is trimmed, 1234.
    if (!grouped) body = body.replace(",", "")
    return body.removeSuffix(".00")
}
