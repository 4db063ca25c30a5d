package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.core.I18n
import kotlin.math.roundToInt

// Widens the child from its natural width toward the full available width by the spread fraction.
internal fun Modifier.islandWidth(spread: State<Float>): Modifier = layout { measurable, constraints ->
    var natural = measurable.measure(constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity))
    // Without a bounded width there is nothing to spread toward, so the child keeps its natural
    // size.
    if (!constraints.hasBoundedWidth) {
        layout(natural.width, natural.height) { natural.place(0, 0) }
    } else {
        val available = constraints.maxWidth
        // Clamped so the width never goes below the natural width or past the available width; a
        // natural width wider than the available one is cut to the available width.
        val factor = spread.value.coerceIn(0f, 1f)
        // Interpolates between natural and available width, e.g. natural 100, available 300,
        // factor 0.5 gives 200.
        val width = (natural.width + (available - natural.width) * factor)
            .roundToInt()
            .coerceIn(minOf(natural.width, available), available)
        // Re-measures only when the width changed, so a spread of 0 reuses the first measurement.
        if (width != natural.width) {
            natural = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
        }
        val placed = natural
        layout(placed.width, placed.height) { placed.place(0, 0) }
    }
}

@Composable
fun TopActionButton(icon: String, label: String, modifier: Modifier = Modifier, active: Boolean = false, onClick: () -> Unit) {
    val s = S
    Box(
        modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(if (active) s.violetBg else Color.Transparent)
            .semantics { contentDescription = I18n.translate(label) }
            .pressable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        TallyIcon(icon, if (active) s.violet else s.inkSecondary, size = 17.dp)
    }
}
