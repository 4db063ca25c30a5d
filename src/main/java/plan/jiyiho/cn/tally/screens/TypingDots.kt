/*
 * Animates three small dots whose opacity rises and falls forever, staggered so they pulse in
 * turn. All three run on one infinite transition, which is remembered across recompositions.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 正在输入的三个点,依次明暗。 */
@Composable
internal fun TypingDots(color: Color) {
    val transition = rememberInfiniteTransition(label = "typing")
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each dot fades from 0.25 to 1 over 480 ms and back again. Dot i starts i × 160 ms later,
        // so dots 0, 1 and 2 begin at 0, 160 and 320 ms.
        repeat(3) { i ->
            val a by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(480, delayMillis = i * 160), RepeatMode.Reverse),
                label = "dot$i",
            )
            // alpha is applied before the clip and the background, so it fades the whole dot.
            Box(Modifier.size(6.dp).alpha(a).clip(CircleShape).background(color))
        }
    }
}
