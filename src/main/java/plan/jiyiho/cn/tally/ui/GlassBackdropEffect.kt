/*
 * Applies the capsule's glass backdrop effect with 0.9 times the shared GlassMode blur.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.State
import com.kyant.backdrop.BackdropEffectScope

/** Capsule glass effect. */
class GlassBackdropEffect(
    private val capsuleRadius: Float,
    private val pillHeight: Float,
    private val pressClear: State<Float>,
) : (BackdropEffectScope) -> Unit {
    override fun invoke(eff: BackdropEffectScope) {
        // pressClear is read on each call, so the effect follows the latest press value.
        eff.applyGlassEffects(
            GlassMode.blurDp * 0.9f,
            capsuleRadius,
            pillHeight,
            1.1f,
            0.3f,
            pressClear.value,
        )
    }
}
