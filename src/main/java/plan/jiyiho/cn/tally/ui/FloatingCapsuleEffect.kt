/*
 * Applies the backdrop glass effect for a capsule shape: GlassMode blur, dock-radius corners, and
 * a fixed 0.4 chromatic scale.
 */
package plan.jiyiho.cn.tally.ui

import com.kyant.backdrop.BackdropEffectScope
import plan.jiyiho.cn.tally.ui.theme.Radius

internal object FloatingCapsuleEffect : (BackdropEffectScope) -> Unit {
    override fun invoke(scope: BackdropEffectScope) {
        scope.applyGlassEffects(
            blurDp = GlassMode.blurDp,
            cornerRadiusDp = Radius.dock.value,
            minDimensionDp = Radius.dock.value * 2,
            chromaticScale = 0.4f,
        )
    }
}
