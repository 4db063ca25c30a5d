/*
 * Builds the capsule highlight by blending the shared GlassMode highlight toward fixed targets as
 * pressClear rises.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.highlight.Highlight

class PressHighlight(
    private val pressClear: State<Float>,
) : () -> Highlight {
    override fun invoke(): Highlight {
        val base = GlassMode.highlight()
        // Each field moves linearly toward its target (width 0.5dp, blur 0.25dp, alpha 1) by
        // pressClear. For example, a base alpha of 0.4 at pressClear 0.5 gives 0.7. At zero or
        // below, the base is returned as is.
        return if (pressClear.value <= 0f) base else Highlight(
            (base.width.value + (0.5f - base.width.value) * pressClear.value).dp,
            (base.blurRadius.value + (0.25f - base.blurRadius.value) * pressClear.value).dp,
            base.alpha + (1f - base.alpha) * pressClear.value,
        )
    }
}
