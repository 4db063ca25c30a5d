/*
 * Builds the capsule shadow from the scheme's tab shadow colour, picking alpha and size from the
 * held state and the dark flag.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.kyant.backdrop.shadow.Shadow

import plan.jiyiho.cn.tally.ui.GlassMode
import plan.jiyiho.cn.tally.ui.theme.Scheme

private class CapsuleShadowProvider(
    private val scheme: Scheme,
    private val dark: Boolean,
    private val held: MutableState<Boolean>,
) : () -> Shadow {
    override fun invoke() = GlassMode.shadow(
        if (held.value) scheme.tabShadow.copy(alpha = if (dark) 0.34f else 0.14f) else scheme.tabShadow.copy(alpha = if (dark) 0.46f else 0.20f),
        if (held.value) 10.dp else 2.dp,
    )
}
