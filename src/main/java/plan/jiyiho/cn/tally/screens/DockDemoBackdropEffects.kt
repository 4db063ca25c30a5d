/*
 * Backdrop effect block for the dock demo that passes every setting to applyGlassEffects.
 */
package plan.jiyiho.cn.tally.screens

import com.kyant.backdrop.BackdropEffectScope
import plan.jiyiho.cn.tally.ui.GlassMode
import plan.jiyiho.cn.tally.ui.applyGlassEffects
import plan.jiyiho.cn.tally.ui.theme.Layout

private object DockDemoBackdropEffects : (BackdropEffectScope) -> Unit {
    override fun invoke(scope: BackdropEffectScope) {
        // blurDp is read on each call, so a changed GlassMode value applies at once, scaled by
        // 0.8: 20 dp gives 16.
        scope.applyGlassEffects(
            GlassMode.blurDp * 0.8f, Layout.fab.value / 2,
            Layout.fab.value, 0.8f, 0.4f,
        )
    }
}
