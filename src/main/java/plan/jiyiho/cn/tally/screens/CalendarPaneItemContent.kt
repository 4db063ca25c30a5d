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
 * day state; this class only reads them and hands out handlers that write them.
 */
internal class CalendarPaneItemContent(
    private val filterSummary: String?,
    private val onOpenFilters: () -> Unit,
    private val onClearFilters: () -> Unit,
    private val bounds: CalMonthBounds,
    private val range: plan.jiyiho.cn.tally.core.TimeRange,
    private val totals: Map<Long, plan.jiyiho.cn.tally.core.DayTotal>,
    private val currency: String,
    private val todayStart: Long,
    private val monthOffset: MutableIntState,
    private val selectedDay: MutableLongState,
    private val summary: PeriodSummary,
    private val dailyAverage: Long,
    private val trend: CalTrend,
    private val budgetMinor: Long,
    private val mixedCurrencies: Boolean,
    private val nav: Nav,
    private val dayTotals: plan.jiyiho.cn.tally.core.DayTotal?,
    private val dayEntries: List<CalEntry>,
) : @Composable LazyItemScope.() -> Unit {

    /**
     * Reading intValue and longValue here subscribes this item, so a change to either state
     * recomposes it.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(bottom = Space.S4),
            verticalArrangement = Arrangement.spacedBy(Space.S4),
        ) {
            // Active filters show as one removable line.
            filterSummary?.let { FilterSummaryRow(it, onOpenFilters, onClearFilters) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Space.S3),
                verticalAlignment = Alignment.Top,
            ) {
                // The four handlers are class instances without value equality, so they are
                // remembered per state holder. A fresh instance on every pass would never compare
                // equal to the last one.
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
                // The side column keeps a fixed 232 dp, and the calendar's weight(1f) takes
                // whatever width is left after spacing.
                Column(
                    modifier = Modifier.width(232.dp),
                    verticalArrangement = Arrangement.spacedBy(Space.S3),
                ) {
                    OverviewCard(summary, totals.size, dailyAverage, trend, budgetMinor, currency, mixedCurrencies)
                    DayCard(nav, selectedDay.longValue, dayTotals, dayEntries, currency, Modifier.fillMaxWidth())
                }
            }
        }
    }
}
