/*
 * Writes a new value into the shared GlassMode.surfaceAlpha, which the dock capsule draw reads.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.GlassMode

internal object GlassPreviewSurfaceAlphaSetter : (Float) -> Unit {
    override fun invoke(value: Float) {
        GlassMode.surfaceAlpha = value
    }
}
