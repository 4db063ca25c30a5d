/*
 * Draws a row of equal-width month labels with a rounded highlight pill that slides behind the
 * month whose key matches activeKey. The cell width comes from the constraint scope's maxWidth.
 * The pill's animated offset is read inside drawBehind. When reduced is true, both the pill and
 * the label colours change with zero-duration tweens.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.core.MonthlyPoint
import plan.jiyiho.cn.tally.core.monthShort
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Type

@Composable
internal fun BoxWithConstraintsScope.AnTrendMonthRow(
  points: List<MonthlyPoint>,
  reduced: Boolean,
  scheme: Scheme,
  activeKey: String,
) {
  val s = scheme
  val gap = 4.dp
  // Splits what is left of maxWidth after the gaps evenly across the points; for example, 300dp
  // with 6 points gives (300 − 4×5) / 6 ≈ 46.7dp per cell.
  val cellWidth = (maxWidth - gap * (points.size - 1)) / points.size
  // A key that is not found gives -1, which is clamped to 0 so the pill rests on the first month.
  val activeIndex = points
    .indexOfFirst { it.key == activeKey }
    .coerceAtLeast(0)
  // The target is the active cell's left edge; index 2 with 46.7dp cells sits at 2 × 50.7 ≈
  // 101.3dp.
  val pillOffset by animateDpAsState(
    targetValue = (cellWidth + gap) * activeIndex,
    animationSpec = if (reduced) tween(0) else tween(260, easing = Ease.outQuart),
    label = "an-month-pill",
  )

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .drawBehind {
        // Highlight pill sliding behind the active month
        val cellWidthPx = cellWidth.toPx()
        drawRoundRect(
          color = s.inkSecondary.copy(alpha = 0.15f),
          topLeft = Offset(pillOffset.toPx(), 0f),
          size = Size(cellWidthPx, size.height),
          cornerRadius = CornerRadius(20.dp.toPx(), 20.dp.toPx()),
        )
      },
    horizontalArrangement = Arrangement.spacedBy(gap),
    verticalAlignment = Alignment.Top,
  ) {
    // The active month's label moves to ink and the others to tertiary over 180ms.
    points.forEach { point ->
      val isActive = point.key == activeKey
      val labelColor by animateColorAsState(
        targetValue = if (isActive) s.ink else s.inkTertiary,
        animationSpec = tween(if (reduced) 0 else 180, easing = Ease.outQuart),
        label = "an-month-color-${point.key}",
      )
      // weight(1f) together with spacedBy(gap) makes each label as wide as cellWidth, so every
      // label stays centred over the pill.
      Text(
        text = monthShort(point.key),
        modifier = Modifier.weight(1f),
        color = labelColor,
        fontSize = Type.xs,
        fontWeight = if (isActive) FontWeight.W600 else null,
        textAlign = TextAlign.Center,
        maxLines = 1,
      )
    }
  }
}
