/*
 * Backdrop effect block for the glass pill: applyGlassEffects gets GlassMode.blurDp unscaled and
 * read on each call, with the dock radius and the top bar height.
 */
package plan.jiyiho.cn.tally.screens

import com.kyant.backdrop.BackdropEffectScope
import plan.jiyiho.cn.tally.ui.GlassMode
import plan.jiyiho.cn.tally.ui.applyGlassEffects
import plan.jiyiho.cn.tally.ui.theme.Layout
import plan.jiyiho.cn.tally.ui.theme.Radius

private object GlassPillBackdropEffects : (BackdropEffectScope) -> Unit {
    override fun invoke(scope: BackdropEffectScope) {
        scope.applyGlassEffects(
            GlassMode.blurDp,
            Radius.dock.value, Layout.topBarHeight.value, 0.8f,
        )
    }
}
