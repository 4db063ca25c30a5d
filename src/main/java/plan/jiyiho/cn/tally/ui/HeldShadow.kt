/*
 * Picks the capsule shadow from the held state. While held it uses alpha 0.34 (dark) or 0.14
 * (light) with 10.dp; otherwise 0.46 or 0.2 with 2.dp.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.shadow.Shadow
import plan.jiyiho.cn.tally.ui.theme.Scheme

class HeldShadow(
    private val scheme: Scheme,
    private val dark: Boolean,
    private val held: MutableState<Boolean>,
) : () -> Shadow {
    override fun invoke() = GlassMode.shadow(
        if (held.value) scheme.tabShadow.copy(alpha = if (dark) 0.34f else 0.14f)
        else scheme.tabShadow.copy(alpha = if (dark) 0.46f else 0.2f),
        if (held.value) 10.dp else 2.dp,
    )
}
