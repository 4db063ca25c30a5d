package plan.jiyiho.cn.tally.ui

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import plan.jiyiho.cn.tally.ui.theme.Space

// The bar sizes to its MEASURED content: width = icon + gap + text (+ gap + action),
// capped to the available width; height = the tallest of the slots. Every slot is
// centered vertically to that height.
private object ToastBarMeasurePolicy : MeasurePolicy {
  /**
   * Expects children in order icon, text, then an optional action; fewer than two children throws.
   */
  override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
    val gap = Space.s2.roundToPx()
    // The icon is measured with no bounds, so it keeps its natural size.
    val icon = measurables[0].measure(Constraints())
    val action = if (measurables.size > 2) {
      measurables[2].measure(Constraints(maxWidth = constraints.maxWidth))
    } else {
      null
    }
    val gaps = if (action != null) gap * 2 else gap
    // The text gets whatever width the icon, action and gaps leave over.
    val textMax = (constraints.maxWidth - icon.width - gaps - (action?.width ?: 0)).coerceAtLeast(0)
    // E.g. maxWidth 300, icon 24, gap 8, action 60: text gets at most 300-24-16-60 = 200. Clamping
    // at 0 keeps the constraint valid when the slots already overflow.
    val text = measurables[1].measure(Constraints(maxWidth = textMax))
    val width = (icon.width + gap + text.width + (if (action != null) action.width + gap else 0))
      .coerceAtMost(constraints.maxWidth)
    val height = maxOf(icon.height, maxOf(text.height, action?.height ?: 0))
    return layout(width, height) {
      icon.placeRelative(0, (height - icon.height) / 2)
      text.placeRelative(icon.width + gap, (height - text.height) / 2)
      if (action != null) {
        action.placeRelative(icon.width + gap + text.width + gap, (height - action.height) / 2)
      }
    }
  }
}
