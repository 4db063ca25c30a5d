/*
 * Draws the dock demo capsule as a raised capsule in the scheme's surface and ink colours.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.DrawScope
import plan.jiyiho.cn.tally.ui.GlassMode
import plan.jiyiho.cn.tally.ui.drawRaisedCapsule
import plan.jiyiho.cn.tally.ui.theme.Scheme

private class DockDemoCapsuleDraw(
    private val scheme: Scheme,
    private val dark: Boolean,
    private val held: MutableState<Boolean>,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // The radius is half the height, which rounds the ends fully (48 px tall gives 24); held
        // is read on every draw.
        scope.drawRaisedCapsule(
            CornerRadius(scope.size.height / 2f),
            scheme.surface, scheme.ink, GlassMode.surfaceAlpha,
            held.value, dark,
        )
    }
}
