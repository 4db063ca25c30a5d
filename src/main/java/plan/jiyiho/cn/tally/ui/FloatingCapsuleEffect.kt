package plan.jiyiho.cn.tally.ui

import com.kyant.backdrop.BackdropEffectScope
import plan.jiyiho.cn.tally.ui.theme.Radius

/**
 * Stateless singleton usable wherever a (BackdropEffectScope) -> Unit is expected.
 */
internal object FloatingCapsuleEffect : (BackdropEffectScope) -> Unit {
    override fun invoke(scope: BackdropEffectScope) {
        scope.applyGlassEffects(
            blur = GlassMode.blurDp,
            radius = Radius.dock,
            dispersionPct = 40f,
            curveX = 0.14f,
        )
    }
}
