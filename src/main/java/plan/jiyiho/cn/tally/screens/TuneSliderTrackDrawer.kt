/*
 * Paints a slider: an optional halo at the knob centre, then the full track, then the filled part
 * up to fraction. The halo is drawn first, so the track paints over it. The track is inset by half
 * a knob on each side, matching the span that seek and the knob offset use.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.ui.theme.Scheme

internal class TuneSliderTrackDrawer(
    private val knobPx: Float,
    private val scheme: Scheme,
    private val fraction: Float,
    private val halo: State<Float>,
    private val scale: State<Float>,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val trackH = with(canvas) { 4.dp.toPx() }
        val r = knobPx / 2f
        // The floor of 1 keeps the width positive when the canvas is no wider than the knob.
        val width = (canvas.size.width - knobPx).coerceAtLeast(1f)
        val trackTop = (canvas.size.height - trackH) / 2f
        // The halo is skipped once it has nearly faded out.
        if (halo.value > 0.01f) {
            // A knob of 40 at scale 1 gives a halo radius of 40 × 0.5 × 1.55 = 31.
            canvas.drawCircle(
                color = scheme.violet.copy(alpha = 0.16f * halo.value),
                radius = knobPx * 0.5f * scale.value * 1.55f,
                center = Offset(r + width * fraction, canvas.size.height / 2f),
            )
        }
        canvas.drawRoundRect(
            color = scheme.divider,
            topLeft = Offset(r, trackTop),
            size = Size(canvas.size.width - knobPx, trackH),
            cornerRadius = CornerRadius(trackH / 2f),
        )
        // A fraction of 0.5 on a 300-wide canvas with a knob of 40 fills 130 px, starting at x =
        // 20.
        canvas.drawRoundRect(
            color = scheme.violet,
            topLeft = Offset(r, trackTop),
            size = Size((canvas.size.width - knobPx) * fraction, trackH),
            cornerRadius = CornerRadius(trackH / 2f),
        )
    }
}
