package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Smooth Hermite between two edges — slow to leave, fast middle, ease to rest. */
internal fun smoothStep(edge0: Float, edge1: Float, x: Float): Float {
    // Clamping to 0..1 makes x at or before edge0 give 0 and x at or past edge1 give 1; midway, u
    // = 0.5 gives 0.5.
    val u = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    return u * u * (3f - 2f * u)
}

/** Bell-shaped blur radius: zero at both ends, peaking at [peakPx] when t is 0.5. */
internal fun morphBlurRadius(t: Float, peakPx: Float = 16f): Float =
    (4f * peakPx * t * (1f - t)).coerceIn(0f, peakPx)

internal fun Modifier.morphBlur(radiusPx: Float): Modifier =
    graphicsLayer {
        // Radii of 0.6 px or less leave renderEffect unset, so no blur is applied.
        if (radiusPx > 0.6f) renderEffect = BlurEffect(radiusPx, radiusPx)
    }

/**
 * t is not clamped, so values outside 0..1 extrapolate past a or b.
 */
internal fun mixF(a: Float, b: Float, t: Float): Float = a + (b - a) * t

internal fun lerpRect(a: Rect, b: Rect, t: Float): Rect =
    Rect(mixF(a.left, b.left, t), mixF(a.top, b.top, t), mixF(a.right, b.right, t), mixF(a.bottom, b.bottom, t))

/**
 * An arrow moving from [source] to [destination] while its color and size interpolate. Mid-flight it
 * cross-fades from one glyph to the other, and it fades out near the end of the progress.
 */
@Composable
internal fun MorphArrow(
    source: Offset,
    destination: Offset,
    progress: Float,
    fromColor: Color,
    toColor: Color,
    fromGlyph: String,
    toGlyph: String,
    fromSize: Float,
    toSize: Float,
) {
    // Fully opaque until 0.90, fully transparent from 0.99 on.
    val alpha = 1f - smoothStep(0.90f, 0.99f, progress)
    val x = mixF(source.x, destination.x, progress)
    val y = mixF(source.y, destination.y, progress)
    val size = mixF(fromSize, toSize, progress).dp
    val tint = lerp(fromColor, toColor, progress)
    // Glyph cross-fade runs from 0.34 to 0.62. The two alphas always sum to 1.
    val arrow = smoothStep(0.34f, 0.62f, progress)

    Box(
        modifier = Modifier
            .offset { IntOffset((x - size.toPx() / 2f).roundToInt(), (y - size.toPx() / 2f).roundToInt()) }
            .size(size)
            .graphicsLayer { this.alpha = alpha },
        contentAlignment = Alignment.Center,
    ) {
        // A glyph at zero alpha is not composed at all.
        if (arrow < 1f) {
            TallyIcon(fromGlyph, tint, Modifier.graphicsLayer { this.alpha = 1f - arrow }, size)
        }
        if (arrow > 0f) {
            TallyIcon(toGlyph, tint, Modifier.graphicsLayer { this.alpha = arrow }, size)
        }
    }
}
