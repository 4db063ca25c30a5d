/*
 * Draws a blurred band along the top or bottom edge over a shared backdrop. The fromTop flag
 * drives two mirrored gradients: one sets how much blur remains on each row, and the other colours
 * a child box drawn on top. Both put their strongest end at the chosen edge.
 */
package plan.jiyiho.cn.tally.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawPlainBackdrop
import com.kyant.backdrop.effects.blur

/**
 * Edge "blur plate": blurs a strip of the given height with `drawPlainBackdrop` +
 * `blur(radius)`, fades it with a progressive alpha `drawRect(brush, blendMode = DstIn)` mask,
 * and tints it with a vertical `background()` gradient. Draws nothing below Android 12.
 */
@Composable
fun EdgeProgressiveBlur(
    backdrop: Backdrop,
    height: Dp,
    fromTop: Boolean,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // The early return also skips layout, so on older versions the strip takes no height.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return

    // DstIn keeps the blurred pixels only where the mask is opaque, so a mask alpha of 0.62 leaves
    // 62% of the blur on that row.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .drawPlainBackdrop(
                backdrop = backdrop,
                shape = { RectangleShape },
                effects = { blur(RADIUS.toPx()) },
                onDrawSurface = { drawRect(alphaFade(fromTop), blendMode = BlendMode.DstIn) },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The tint box is drawn over the faded blur and matches its size.
        Box(
            Modifier
                .matchParentSize()
                .background(veil(tint, fromTop)),
        )
    }
}

private val RADIUS = 18.dp

/**
 * Only alpha counts under DstIn. From the top it falls from 1 to 0.62, 0.26 and 0 at stops 0,
 * 0.34, 0.66 and 1. The other branch reverses it.
 */
private fun alphaFade(fromTop: Boolean): Brush {
    val solid = Color.Black
    val dense = solid.copy(alpha = 0.62f)
    val soft = solid.copy(alpha = 0.26f)
    val none = solid.copy(alpha = 0f)
    return if (fromTop) {
        Brush.verticalGradient(
            0f to solid,
            0.34f to dense,
            0.66f to soft,
            1f to none,
        )
    } else {
        Brush.verticalGradient(
            0f to none,
            0.34f to soft,
            0.66f to dense,
            1f to solid,
        )
    }
}

/**
 * The tint is 30% alpha at the edge, 10% near the middle (stop 0.55 or 0.45), and clear at the far
 * side.
 */
private fun veil(tint: Color, fromTop: Boolean): Brush {
    val strong = tint.copy(alpha = 0.30f)
    val faint = tint.copy(alpha = 0.10f)
    val none = tint.copy(alpha = 0f)
    return if (fromTop) {
        Brush.verticalGradient(0f to strong, 0.55f to faint, 1f to none)
    } else {
        Brush.verticalGradient(0f to none, 0.45f to faint, 1f to strong)
    }
}
