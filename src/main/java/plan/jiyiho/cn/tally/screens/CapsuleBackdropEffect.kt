/*
 * Applies the shared glass effects to a capsule backdrop, with a blur 0.9 times GlassMode.blurDp.
 */
package plan.jiyiho.cn.tally.screens

import com.kyant.backdrop.BackdropEffectScope

import plan.jiyiho.cn.tally.ui.GlassMode
import plan.jiyiho.cn.tally.ui.applyGlassEffects

private class CapsuleBackdropEffect(
    private val capsuleRadius: Float,
    private val pillHeight: Float,
) : (BackdropEffectScope) -> Unit {
    /**
     * The radius and height are passed through as given at construction.
     */
    override fun invoke(drawBackdrop: BackdropEffectScope) = drawBackdrop.applyGlassEffects(
        GlassMode.blurDp * 0.9f, capsuleRadius, pillHeight, 1.1f, 0.30f)
}
