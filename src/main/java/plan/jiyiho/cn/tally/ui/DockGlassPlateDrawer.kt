/*
 * Draws the dock's glass plate on each draw pass. It reads the current scheme, light position and
 * light alpha from state at draw time, so changes reach the next frame without rebuilding the
 * drawer.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import plan.jiyiho.cn.tally.ui.theme.Scheme

private class DockGlassPlateDrawer(
    private val schemeState: State<Scheme>,
    private val lightX: MutableFloatState,
    private val lightAlpha: State<Float>,
) : (DrawScope) -> Unit {
    override fun invoke(drawBackdrop: DrawScope) {
        val palette = schemeState.value
        drawBackdrop.drawGlassPlate(
            CornerRadius(drawBackdrop.size.height / 2f),
            palette.surface,
            palette.ink,
            GlassMode.surfaceAlpha,
            palette.ink.luminance() > 0.5f,
            lightX.floatValue,
            lightAlpha.value,
        )
    }
}
