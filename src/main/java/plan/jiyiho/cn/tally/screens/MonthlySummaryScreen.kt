/*
 * Shows the stored monthly summaries, one at a time, and lets the user move between them. The list
 * comes from MonthlySummaryPref.listAll() and is reread whenever Store.dataVersion or the screen's
 * own refreshTick changes. The month shown comes from a local selection seeded from
 * nav.monthlySummaryMonthKey; pick writes every later choice to both places. Showing a summary
 * marks it read. A summary with no polishedText is run through MonthlySummaryPolisher on
 * Dispatchers.IO, and a usable result is saved back. The private composables below draw the month
 * switcher, the cover, the metrics, the text and the history list for the chosen summary.
 */
package plan.jiyiho.cn.tally.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.formatDate
import plan.jiyiho.cn.tally.core.monthKeyOf
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.MonthlySummary
import plan.jiyiho.cn.tally.core.MonthlySummaryPref
import plan.jiyiho.cn.tally.core.normalizeMonthStartDay
import plan.jiyiho.cn.tally.core.prevBillingPeriodRange
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.Body
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Eyebrow
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.pressRow
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Entry composable for the screen. handleBack turns the system back handler on or off, and
 * backAlpha fades only the back button. onBackBoxCenter gets the button's centre in root
 * coordinates on each layout pass. The default onBack closes the screen through nav.
 */
@Composable
fun MonthlySummaryScreen(
    nav: Nav,
    handleBack: Boolean = true,
    backAlpha: Float = 1f,
    onBack: () -> Unit = { nav.close() },
    onBackBoxCenter: (Offset) -> Unit = {},
) {
    val scheme = s
    BackHandler(enabled = handleBack) { onBack() }
    // Taken once when the screen enters composition, so latestKey stays the same across
    // recompositions even if a period boundary passes while the screen is open.
    val now = remember { System.currentTimeMillis() }
    // Read from settings on every recomposition and normalized before it is used, so latestKey
    // below only recomputes when the normalized day actually changes.
    val monthStartDay = normalizeMonthStartDay(Store.settings.financial_period_settings.month_start_day)
    // Key of the previous billing period, the one just before the period that contains now.
    val latestKey = remember(monthStartDay) {
        monthKeyOf(prevBillingPeriodRange(now, monthStartDay))
    }
    // Only the initial value comes from nav; later changes to nav do not flow into this state.
    // That is why pick sets both nav and this state.
    var selectedKey by remember { mutableStateOf<String?>(nav.monthlySummaryMonthKey) }
    // Local counter that forces listAll to be reread after this screen saves a polished summary,
    // separately from Store.dataVersion.
    var refreshTick by remember { mutableStateOf(0) }
    val dataVersion = Store.dataVersion
    val all = remember(dataVersion, refreshTick) { MonthlySummaryPref.listAll() }
    val keys = remember(all) { all.map { it.monthKey } }
    // Selected month if it still exists, else the latest finished period, else the first stored one.
    val effectiveKey = selectedKey?.takeIf { it in keys }
        ?: latestKey.takeIf { it in keys }
        ?: keys.firstOrNull()
    // Null when no summaries are stored, which switches the body to EmptySummary.
    val summary = all.firstOrNull { it.monthKey == effectiveKey }

    // Keyed on the shown month only, so each month is marked read once per visit rather than on
    // every recomposition.
    LaunchedEffect(effectiveKey) {
        if (effectiveKey != null) MonthlySummaryPref.markRead(effectiveKey)
    }
    // generatedAt is part of the key, so a summary regenerated for the same month is checked
    // again. refreshTick restarts the effect after each save.
    LaunchedEffect(effectiveKey, summary?.generatedAt, refreshTick) {
        val current = summary ?: return@LaunchedEffect
        // This early return ends the cycle: after a save the reloaded summary has polishedText
        // set, so the restarted effect stops here.
        if (current.polishedText != null) return@LaunchedEffect
        val polished = withContext(Dispatchers.IO) { MonthlySummaryPolisher(current)() }
        // A blank result, or one equal to ruleText, is not saved. polishedText stays null, and
        // polishing is tried again the next time the effect's keys change.
        if (polished.isNotBlank() && polished != current.ruleText) {
            MonthlySummaryPref.save(current.copy(polishedText = polished))
            // Forces the list to be reloaded so the screen shows the saved polishedText.
            refreshTick++
        }
    }

    // The code treats keys as newest first: "prev" is index + 1 and "next" is index − 1. With keys
    // [K3, K2, K1] showing K2, prev is K1 and next is K3. Showing K1 (the last index), prev is
    // null.
    val index = effectiveKey?.let { keys.indexOf(it) } ?: -1
    val prevKey = if (index >= 0 && index < keys.lastIndex) keys[index + 1] else null
    val nextKey = if (index > 0) keys[index - 1] else null

    Column(
        Modifier.fillMaxSize().background(scheme.paper).navigationBarsPadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = Space.s3, vertical = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // The back button. It reports its centre to the caller on every layout, and backAlpha
            // fades it through graphicsLayer without changing its size or its touch area.
            Box(
                Modifier
                    .size(36.dp)
                    .onGloballyPositioned { coords ->
                        onBackBoxCenter(coords.boundsInRoot().center)
                    }
                    .graphicsLayer { alpha = backAlpha }
                    .pressable({ onBack() })
                    .clip(RoundedCornerShape(Radius.tab)),
                contentAlignment = Alignment.Center,
            ) {
                TallyIcon(
                    "chevron_left",
                    scheme.ink,
                    size = 22.dp,
                )
            }
            Text(
                "月度总结",
                Modifier.weight(1f),
                color = scheme.ink,
                fontSize = Type.h2,
                fontWeight = FontWeight.W600,
                maxLines = 1,
            )
            // Number of stored periods, shown only when there is at least one.
            if (all.isNotEmpty()) {
                Text(
                    "${all.size} 期",
                    color = scheme.inkTertiary,
                    fontSize = Type.sm,
                )
            }
        }

        // weight(1f) gives this column all the height left under the header, and the column
        // scrolls inside that height.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.s4)
                .padding(top = Space.s1, bottom = Space.s6),
            verticalArrangement = Arrangement.spacedBy(Space.s4),
        ) {
            if (summary == null) {
                EmptySummary()
            } else {
                // canNext is also true at the head of the list when the shown month is not
                // latestKey. In that case onNext jumps to latestKey instead of stepping to a
                // neighbour.
                MonthSwitcher(
                    label = summary.periodLabel,
                    canPrev = prevKey != null,
                    canNext = nextKey != null || effectiveKey != latestKey,
                    onPrev = {
                        prevKey?.let { key -> pick(nav, key) { selectedKey = key } }
                    },
                    onNext = {
                        if (nextKey != null) {
                            pick(nav, nextKey) { selectedKey = nextKey }
                        } else if (effectiveKey != latestKey) {
                            // Reached only when there is no newer neighbour and the shown month
                            // differs from latestKey.
                            pick(nav, latestKey) { selectedKey = latestKey }
                        }
                    },
                )
                CoverCard(summary)
                CoreDataCard(summary)
                TextCard(summary.displayText)
                // A tap in the history list goes through pick as well, so nav keeps the choice
                // like the arrow buttons do.
                HistoryCard(all, effectiveKey) { key -> pick(nav, key) { selectedKey = key } }
            }
        }
    }
}

/**
 * Saves the key to nav so a fresh composition of this screen reopens on it, then updates the
 * screen's local selection.
 */
private fun pick(nav: Nav, key: String, setLocal: () -> Unit) {
    nav.monthlySummaryMonthKey = key
    setLocal()
}

@Composable
private fun EmptySummary() {
    Column(
        Modifier.fillMaxWidth().padding(top = Space.s7),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        TallyIcon("chart", s.inkTertiary, size = 30.dp)
        Text(
            "还没有月度总结",
            color = s.inkSecondary,
            fontSize = Type.body,
            fontWeight = FontWeight.W600,
        )
        // Line height is 1.6 times the small font size. A 14sp size, for example, gives 22.4sp.
        Text(
            "记下几笔收支，回到首页即可看到这一期的总结。",
            color = s.inkTertiary,
            fontSize = Type.sm,
            textAlign = TextAlign.Center,
            lineHeight = (Type.sm.value * 1.6f).sp,
        )
    }
}

@Composable
private fun MonthSwitcher(
    label: String,
    canPrev: Boolean,
    canNext: Boolean,
    onPrev: () -> Unit,
    onNext: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        ArrowButton("chevron_left", enabled = canPrev, onClick = onPrev)
        Text(
            label,
            Modifier.weight(1f),
            color = s.ink,
            fontSize = Type.h2,
            fontWeight = FontWeight.W600,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        ArrowButton("chevron_right", enabled = canNext, onClick = onNext)
    }
}

@Composable
private fun ArrowButton(icon: String, enabled: Boolean, onClick: () -> Unit) {
    val scheme = s
    // enabled changes both the colours (violet when active, plain surface and tertiary ink when
    // not) and the pressable's enabled flag, so a disabled arrow does not respond to taps.
    Box(
        Modifier
            .size(36.dp)
            .pressable(onClick = onClick, enabled = enabled)
            .clip(RoundedCornerShape(Radius.tab))
            .background(if (enabled) scheme.violetBg else scheme.surface)
            .border(1.dp, if (enabled) scheme.violetSoft else scheme.border, RoundedCornerShape(Radius.tab)),
        contentAlignment = Alignment.Center,
    ) {
        TallyIcon(
            icon,
            if (enabled) scheme.violetDeep else scheme.inkTertiary,
            size = 18.dp,
        )
    }
}

@Composable
private fun CoverCard(summary: MonthlySummary) {
    val scheme = s
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.xl))
            .background(Brush.linearGradient(listOf(scheme.violet, scheme.violetDeep)))
            .padding(Space.s5),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TallyIcon("calendar", scheme.onAccent, size = 16.dp)
                Spacer(Modifier.width(Space.s2))
                Text(
                    "月度总结",
                    color = scheme.onAccent,
                    fontSize = Type.sm,
                    fontWeight = FontWeight.W600,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    summary.periodLabel,
                    color = scheme.onAccent,
                    fontSize = Type.sm,
                    fontWeight = FontWeight.W600,
                )
            }
            // The headline figure is the period's expense, not its net amount.
            Text(
                Money.format(summary.expenseMinor, summary.currency),
                color = scheme.onAccent,
                fontSize = Type.display,
                fontWeight = FontWeight.W600,
                letterSpacing = Type.trackingDisplay.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The count adds income and expense entries only, so transfers are left out. For
            // example, 12 income and 30 expense entries show 42.
            Text(
                text = "本期支出 · 共 ${summary.incomeCount + summary.expenseCount} 笔收支",
                color = scheme.onAccent.copy(alpha = 0.86f),
                fontSize = Type.sm,
            )
            Box(
                Modifier
                    .clip(RoundedCornerShape(Radius.pill))
                    .background(scheme.onAccent.copy(alpha = 0.18f))
                    .padding(horizontal = Space.s3, vertical = Space.s1),
            ) {
                // Net balance for the period, shown in a translucent pill under the headline.
                Text(
                    text = "结余 " + Money.format(summary.netMinor, summary.currency),
                    color = scheme.onAccent,
                    fontSize = Type.xs,
                )
            }
        }
    }
}

@Composable
private fun CoreDataCard(summary: MonthlySummary) {
    val scheme = s
    // Each metric row splits its width into thirds with weight(1f).
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            SectionTitle("这一期")
            Row(Modifier.fillMaxWidth()) {
                Metric("收入", Money.format(summary.incomeMinor, summary.currency), scheme.positive, Modifier.weight(1f))
                Metric("支出", Money.format(summary.expenseMinor, summary.currency), scheme.expense, Modifier.weight(1f))
                Metric("净额", Money.format(summary.netMinor, summary.currency), scheme.violetDeep, Modifier.weight(1f))
            }
            Rule()
            Row(Modifier.fillMaxWidth()) {
                Metric("收入笔数", "${summary.incomeCount}", scheme.ink, Modifier.weight(1f))
                Metric("支出笔数", "${summary.expenseCount}", scheme.ink, Modifier.weight(1f))
                Metric("转账笔数", "${summary.transferCount}", scheme.ink, Modifier.weight(1f))
            }
            Rule()
            Row(Modifier.fillMaxWidth()) {
                Metric("日均支出", Money.format(summary.dailyAverageExpenseMinor, summary.currency), scheme.ink, Modifier.weight(1f))
                Metric("活跃天数", "${summary.activeDays} 天", scheme.ink, Modifier.weight(1f))
                // The empty third slot keeps the two metrics in the same columns as the rows
                // above.
                Spacer(Modifier.weight(1f))
            }
            // This section appears only when a largest expense exists. It shows the merchant, or
            // the category name when the merchant is blank, followed by the date.
            summary.largestExpense?.let { largest ->
                Rule()
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                ) {
                    TallyIcon("receipt", scheme.violetDeep, size = 16.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("最大单笔", color = scheme.inkTertiary, fontSize = Type.xs)
                        Text(
                            "${largest.merchant.ifBlank { largest.categoryName }} · ${formatDate(largest.occurredAt)}",
                            color = scheme.ink,
                            fontSize = Type.sm,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(Money.format(largest.amountMinor, summary.currency), color = scheme.expense, fontSize = Type.sm, fontWeight = FontWeight.W600)
                }
            }
            // Categories are listed in the order stored and numbered from 1. sharePercent is shown
            // as given, with a % sign appended.
            if (summary.topCategories.isNotEmpty()) {
                Rule()
                Text("支出分类 Top", color = scheme.inkSecondary, fontSize = Type.xs)
                summary.topCategories.forEachIndexed { idx, item ->
                    Row(Modifier.fillMaxWidth().padding(top = Space.s2), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${idx + 1}. ${item.name}",
                            Modifier.weight(1f),
                            color = scheme.ink,
                            fontSize = Type.sm,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            "${item.sharePercent}% · ${Money.format(item.amountMinor, summary.currency)}",
                            color = scheme.inkSecondary,
                            fontSize = Type.sm,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A small label-over-value column. Values longer than one line are cut with an ellipsis so they
 * fit a third-width column.
 */
@Composable
internal fun Metric(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = s.inkTertiary, fontSize = Type.xs)
        Text(value, color = color, fontSize = Type.sm, fontWeight = FontWeight.W600, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Shows summary.displayText under a small heading.
 */
@Composable
private fun TextCard(text: String) {
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            Eyebrow("这一期的话")
            Body(text)
        }
    }
}

/**
 * Lists every stored summary with its expense total. The row whose monthKey equals activeKey is
 * highlighted, and a tap passes that row's monthKey to onClick.
 */
@Composable
private fun HistoryCard(all: List<MonthlySummary>, activeKey: String?, onClick: (String) -> Unit) {
    val scheme = s
    Card {
        Column {
            SectionTitle("历史总结")
            Spacer(Modifier.height(Space.s2))
            all.forEachIndexed { idx, item ->
                if (idx > 0) Rule()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .pressRow { onClick(item.monthKey) }
                        .padding(vertical = Space.s3),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                ) {
                    // The active row gets the deep violet icon and full ink text; other rows use
                    // tertiary and secondary ink.
                    TallyIcon(
                        "chart",
                        if (item.monthKey == activeKey) scheme.violetDeep else scheme.inkTertiary,
                        size = 16.dp,
                    )
                    Text(
                        item.periodLabel,
                        Modifier.weight(1f),
                        color = if (item.monthKey == activeKey) scheme.ink else scheme.inkSecondary,
                        fontSize = Type.sm,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        Money.format(item.expenseMinor, item.currency),
                        color = scheme.ink,
                        fontSize = Type.sm,
                        fontWeight = FontWeight.W600,
                    )
                    TallyIcon("chevron_right", scheme.inkTertiary, size = 14.dp)
                }
            }
        }
    }
}
