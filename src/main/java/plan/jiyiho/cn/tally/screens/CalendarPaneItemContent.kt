/*
 * Renders one row of the calendar pane: an optional filter line, then a month calendar that takes
 * the remaining width beside a fixed-width column holding the period overview and the selected
 * day's card. Month navigation and day selection reach CalendarCard as small function objects that
 * write the shared offset and selected-day state. CalendarCard and DayCard both read
 * selectedDay.longValue here, so one selection write recomposes this content and updates both
 * cards together.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.DayTotal
import plan.jiyiho.cn.tally.core.PeriodSummary
import plan.jiyiho.cn.tally.core.TimeRange
import plan.jiyiho.cn.tally.ui.theme.Space

/**
 * Lays out one lazy-list item for the calendar pane. The caller owns the month offset and selected
 * day state; this only reads them and hands out handlers that write them.
 */
@Composable
internal fun LazyItemScope.CalendarPaneItemContent(
    filterSummary: String?,
    onOpenFilters: () -> Unit,
    onClearFilters: () -> Unit,
    bounds: CalMonthBounds,
    range: plan.jiyiho.cn.tally.core.TimeRange,
    totals: Map<Long, plan.jiyiho.cn.tally.core.DayTotal>,
    currency: String,
    todayStart: Long,
    monthOffset: MutableIntState,
    selectedDay: MutableLongState,
    summary: PeriodSummary,
    dailyAverage: Long,
    trend: CalTrend,
    budgetMinor: Long,
    mixedCurrencies: Boolean,
    nav: Nav,
    dayTotals: plan.jiyiho.cn.tally.core.DayTotal?,
    dayEntries: List<CalEntry>,
) {
    // The bottom padding and the spacing come from the shared Space scale, so this item lines up
    // with its neighbours in the list.
    Column(
        modifier = Modifier.padding(bottom = Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s4),
    ) {
        // Active filters show as one removable line.
        filterSummary?.let { FilterSummaryRow(it, onOpenFilters, onClearFilters) }
        // Top alignment keeps the calendar and the side column flush at the top when their heights
        // differ.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
            verticalAlignment = Alignment.Top,
        ) {
            // Each handler is remembered against the state and bounds it writes, so recomposition
            // passes the same instance until one of those keys changes. The next and previous
            // handlers keep the offset between -bounds.forward and bounds.back. For example, with
            // forward = 2 and back = 3 the arrows can reach offsets -2 through 3.
            CalendarCard(
                monthOffset.intValue,
                bounds,
                range,
                totals,
                currency,
                todayStart,
                selectedDay.longValue,
                remember(monthOffset, bounds) { CalendarNextMonth(bounds, monthOffset) },
                remember(monthOffset, bounds) { CalendarPreviousMonth(bounds, monthOffset) },
                remember(monthOffset) { CalendarResetMonth(monthOffset) },
                remember(selectedDay) { CalendarSelectDay(selectedDay) },
                Modifier.weight(1f),
            )
            // The side column has a fixed 232 dp width, and the calendar's weight(1f) takes
            // whatever width remains.
            Column(
                modifier = Modifier.width(232.dp),
                verticalArrangement = Arrangement.spacedBy(Space.s3),
            ) {
                // The number of keys in totals is passed on as a count.
                OverviewCard(summary, totals.size, dailyAverage, trend, budgetMinor, currency, mixedCurrencies)
                // dayTotals is nullable and is passed on unchanged.
                DayCard(nav, selectedDay.longValue, dayTotals, dayEntries, currency, Modifier.fillMaxWidth())
            }
        }
    }
}
