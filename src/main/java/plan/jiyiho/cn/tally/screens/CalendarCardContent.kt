/*
 * Renders a month calendar sized to the surrounding box: a month header with previous, next and
 * today actions, a row of weekday labels, and a grid of week rows whose day cells show per-day
 * totals. The grid is derived from range.start, and the selected day's row and column are turned
 * into a pixel offset. A LaunchedEffect either snaps or animates one shared Animatable to that
 * offset. A single highlight box, drawn beneath the grid, reads the Animatable so it sits behind
 * the selected cell.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.core.DayTotal
import plan.jiyiho.cn.tally.core.TimeRange
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space

// 日历 Card 内部布局：月份头部 + 周标签 + 日期网格 + 浮动选中框。
internal class CalendarCardContent(
    private val range: TimeRange,
    private val selectedDay: Long,
    private val offset: Int,
    private val bounds: CalMonthBounds,
    private val onPrev: () -> Unit,
    private val onNext: () -> Unit,
    private val onToday: () -> Unit,
    private val totals: Map<Long, DayTotal>,
    private val currency: String,
    private val todayStart: Long,
    private val onSelect: (Long) -> Unit,
) {
    /**
     * Takes the BoxWithConstraintsScope so the column width can come from the available maxWidth.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Rows are stacked with cellGap between them, so row r starts at (cellH + cellGap) * r,
        // which the highlight's y position relies on.
        val cellH = 52.dp
        val cellGap = 2.dp
        // The highlight uses an equal seventh of the width; for example 350.dp gives 50.dp per
        // column, lining up with cells laid out by weight(1f) when a row holds seven entries.
        val cellW = scope.maxWidth / 7
        val locale = LocalConfiguration.current.locales[0]
        // 按所选语言与系统 locale 解析界面语言
        val appLanguage = AppLanguage.resolve(
            AppLanguage.selected, locale
        )
        val weekLabels = remember(appLanguage) {
            weekLabelsOf(appLanguage)
        }
        // Recomputed only when range.start changes; null entries in a week stand for blank slots.
        val weeks = remember(range.start) {
            calendarWeeks(range.start)
        }
        // A (row, column) pair, or null when selectedDay is not in this grid.
        val selectedCell = remember(weeks, selectedDay) {
            calendarCellOf(weeks, selectedDay)
        }
        val density = LocalDensity.current
        // Example: row 2, column 3, cellW 50.dp gives x = 151.dp and y = 54.dp * 2 + 1.dp =
        // 109.dp, then converted to pixels; null when no cell is selected.
        val targetOffset = selectedCell?.let { (row, col) ->
            with(density) {
                Offset(
                    x = (cellW * col + 1.dp).toPx(),
                    y = ((cellH + cellGap) * row + 1.dp).toPx(),
                )
            }
        }
        // Kept across recompositions and starts at the origin; only the offset lambda below reads
        // its value.
        val anim = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
        // 上一次的 range.start，以及选中框是否已定位过，供选中框动画使用
        val prevStart = remember { mutableStateOf(range.start) }
        // Stays false until the highlight has been placed once, so the very first placement snaps
        // instead of flying in from the origin.
        val prevInBounds = remember { mutableStateOf(false) }
        // 选中位置或 range.start 变化时重新运行
        LaunchedEffect(targetOffset, range.start) {
            // With no selected cell in this month, only the start is recorded and prevInBounds is
            // left as it was; the highlight is not drawn in that case.
            val target = targetOffset ?: run { prevStart.value = range.start; return@LaunchedEffect }
            // Animates only when the month start moved later than the last recorded one and the
            // box was placed before; going back, or picking another day in the same month, snaps.
            val isForward = range.start > prevStart.value && prevInBounds.value
            if (!isForward) {
                anim.snapTo(target)
            } else {
                val startX = anim.value.x
                val distance = kotlin.math.abs(target.x - startX)
                // The first leg moves to the target column but 20 pixels above the target row; the
                // second leg then drops it into place.
                val part1Y = target.y - 20f
                // Adds 10 ms per 50 px of horizontal travel, clamped: 0 px gives 120 ms, 200 px
                // gives 160 ms, 500 px would give 220 ms but is capped at 180 ms.
                val part1Duration = (120f + (distance / 50f) * 10f).toInt().coerceIn(90, 180)
                anim.animateTo(
                    Offset(target.x, part1Y),
                    tween(part1Duration, easing = FastOutSlowInEasing),
                )
                anim.animateTo(target, tween(280, easing = FastOutSlowInEasing))
            }
            // Reached only after the snap or both animation legs finish; if the keys change
            // mid-animation the effect is cancelled, these lines are skipped, and the restarted
            // effect continues from the Animatable's current value.
            prevStart.value = range.start
            prevInBounds.value = true
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Previous is enabled while offset is below bounds.back, and next while offset is
            // above -bounds.forward, so the buttons switch off at those two ends.
            CalendarMonthHead(
                offset = offset,
                range = range,
                canPrev = offset < bounds.back,
                canNext = offset > -bounds.forward,
                onPrev = onPrev,
                onNext = onNext,
                onToday = onToday,
            )
            Spacer(Modifier.height(Space.s3))
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                weekLabels.forEach { label ->
                    Text(
                        label,
                        fontSize = 11.sp,
                        color = s.inkTertiary,
                        modifier = Modifier
                            .weight(1f)
                            .padding(bottom = Space.s1),
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
            // The highlight is placed first so the day grid draws over it.
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                if (selectedCell != null) {
                    Box(
                        modifier = Modifier
                            .offset {
                                IntOffset(
                                    anim.value.x.roundToInt(),
                                    anim.value.y.roundToInt(),
                                )
                            }
                            .size(
                                width = cellW - cellGap,
                                height = cellH - cellGap,
                            ).clip(RoundedCornerShape(Radius.sm))
                            .background(s.violetBg)
                            .border(
                                1.dp,
                                s.violet.copy(alpha = 0.85f),
                                RoundedCornerShape(Radius.sm),
                            ),
                    )
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(cellGap),
                    horizontalAlignment = Alignment.Start
                ) {
                    weeks.forEach { week ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(cellH),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            week.forEach { w ->
                                if (w == null) {
                                    // Blank slots still take a weighted column so later days stay
                                    // under their weekday label.
                                    Spacer(
                                        Modifier
                                            .weight(1f)
                                            .height(cellH)
                                    )
                                } else {
                                    // Null for days without an entry in totals; DayCell receives
                                    // it as is.
                                    val total = totals[w]
                                    val isSelected = w == selectedDay
                                    val isToday = w == todayStart
                                    // Remembered per onSelect and day so each cell gets the same
                                    // lambda across recompositions.
                                    val cellClick = remember(onSelect, w) { { onSelect(w) } }
                                    DayCell(
                                        w,
                                        total,
                                        currency,
                                        isSelected,
                                        isToday,
                                        cellClick,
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
