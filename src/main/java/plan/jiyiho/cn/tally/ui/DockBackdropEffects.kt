/*
 * Supplies the dock's backdrop effect block, which applies glass effects using the shared
 * GlassMode blur, the given corner radius and the dock height in dp.
 */
package plan.jiyiho.cn.tally.ui

import plan.jiyiho.cn.tally.ui.theme.Layout

private class DockBackdropEffects(
    private val dockRadius: Float,
) : (com.kyant.backdrop.BackdropEffectScope) -> Unit {
    override fun invoke(drawBackdrop: com.kyant.backdrop.BackdropEffectScope) = drawBackdrop.applyGlassEffects(
        blurDp = GlassMode.blurDp,
        cornerRadiusDp = dockRadius,
        minDimensionDp = Layout.dockHeight.value,
    )
}
