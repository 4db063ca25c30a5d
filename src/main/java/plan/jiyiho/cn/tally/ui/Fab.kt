/*
 * Builds the dock's round add button from a chain of modifiers. Size, layout reporting, press
 * scaling and click handling come first, then one of two bodies, chosen by whether glass chrome is
 * provided. Press state from rememberFabPress drives the scale, the darkening of the fill, the
 * shadow depth and the ring. Its interaction source is handed to clickable, so real presses update
 * it. The content inside shows either the AI mascot or a plus icon.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.ui.theme.Layout

/**
 * Floating "+" button in the middle of the Dock.
 *
 * Always a circle of size [Layout.fab]. With glass chrome it is drawn as a translucent
 * violet glass body over the chrome's backdrop; without it, as a solid violet circle with
 * two shadows. Pressing scales it through the shared [FabPress] state and darkens the fill.
 * While [aiFabMode] returns a mode, the AI mascot replaces the plus icon.
 */
@Composable
fun Fab(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    aiFabMode: () -> AiMode? = { null },
) {
    // scheme is read once per composition. The solid body and the glass shadow use it directly,
    // while onDrawSurface goes through fabScheme.
    val scheme = s
    // The draw lambda reads scheme and press through these states, so it sees the current values
    // rather than those captured when it was created.
    val fabScheme by rememberUpdatedState(scheme)
    // Null when no glass chrome is provided in the composition, and that null selects the solid
    // body.
    val chrome = LocalGlassChrome.current
    // Shared press state: its scale, pressed and held values are read by the layer, the shadows
    // and both fills.
    val fabPress = rememberFabPress()
    // press is the holder that onDrawSurface reads; the layer, the shadow lambdas and the solid
    // body read fabPress directly.
    val press by rememberUpdatedState(fabPress)
    // On every layout pass the button's bounds in root coordinates are written to
    // TourTargets.entry. clickable gets a null indication because the press look comes from the
    // body drawing, not a ripple. In both bodies the pressed fill is violet mixed 14% toward
    // black, or 26% while held.
    val fabModifier = modifier
        .size(Layout.fab)
        .onGloballyPositioned { TourTargets.entry = it.boundsInRoot() }
        // Press bounce is applied in the graphics layer.
        .graphicsLayer {
            // Scale is read inside the layer block, so the press animation updates the layer
            // without recomposing Fab.
            scaleX = fabPress.scale.value
            // Both axes use the same value, and a graphics layer scales around its centre by
            // default, so the circle shrinks and grows evenly in place.
            scaleY = fabPress.scale.value
        }
        .tickOnPress()
        .clickable(interactionSource = fabPress.source, indication = null, onClick = onClick)
    // Without glass chrome there is no backdrop to sample, so the button falls back to a solid
    // violet body.
    val bodyModifier = if (chrome != null) {
        // Lens strength grows as the glass surface gets more transparent. Surface alpha 1 gives
        // lens(4, 12) and 0 gives lens(12, 30). Fill alpha is (t − 0.5)·0.2 + 0.78, plus 0.05
        // while pressed, kept within 0.6–1. For example, t = 0.5 gives 0.78 at rest and 0.83
        // pressed.
        Modifier.drawBackdrop(
            backdrop = chrome.backdrop,
            shape = { CircleShape },
            effects = {
                val t = GlassMode.surfaceAlpha
                vibrancy()
                lens(4f + 8f * (1f - t), 12f + 18f * (1f - t), true)
            },
            highlight = { Highlight.Default },
            shadow = {
                GlassMode.shadow(
                    scheme.fabShadow.copy(alpha = 0.55f),
                    (if (fabPress.pressed) 1 else 4).dp,
                )
            },
            onDrawSurface = {
                val current = press
                // Violet fill, darkened while pressed; opacity follows the glass surface alpha.
                val fabColor = if (current.pressed) lerp(fabScheme.violet, Color.Black, if (current.held) 0.26f else 0.14f) else fabScheme.violet
                drawCircle(
                    color = fabColor.copy(
                        alpha = ((GlassMode.surfaceAlpha - 0.5f) * 0.2f + 0.78f + if (current.pressed) 0.05f else 0f)
                            .coerceIn(0.6f, 1f),
                    ),
                )
                // Inner sheen: light top-left fading to transparent bottom-right, brighter while pressed.
                drawCircle(
                    brush = Brush.linearGradient(
                        0.0f to Color.White.copy(alpha = if (current.pressed) 0.28f else 0.20f),
                        0.44f to Color.White.copy(alpha = 0.04f),
                        1.0f to Color.Transparent,
                        start = Offset.Zero,
                        end = Offset(size.width, size.height),
                    ),
                )
                // Edge ring: white while pressed, otherwise the scheme's glass border.
                val ring = if (current.pressed) Color.White.copy(alpha = if (current.held) 0.46f else 0.34f) else fabScheme.glassBorder
                drawCircle(
                    color = ring,
                    style = Stroke(width = (if (current.pressed) 1.6f else 1.0f).dp.toPx()),
                )
            },
        )
    } else {
        // Solid fallback: a wide ambient shadow and a tight one, then the violet fill.
        Modifier
            .shadow(
                elevation = if (fabPress.pressed) 12.dp else 20.dp,
                shape = CircleShape,
                ambientColor = scheme.fabShadow.copy(alpha = 0.26f),
                spotColor = scheme.fabShadow,
            )
            .shadow(
                elevation = if (fabPress.pressed) 2.dp else 3.dp,
                shape = CircleShape,
                ambientColor = scheme.fabShadow,
                spotColor = scheme.fabShadow,
            )
            .clip(CircleShape)
            .background(if (fabPress.pressed) lerp(scheme.violet, Color.Black, if (fabPress.held) 0.26f else 0.14f) else scheme.violet)
    }
    // The size, press scale and click modifiers come before the body, so the glass or solid body
    // is drawn inside the scaled layer and bounces with it.
    Box(fabModifier.then(bodyModifier), contentAlignment = Alignment.Center) {
        // The mode lambda is called here, inside the Box content, so any snapshot state it reads
        // is tracked by this content scope.
        val aiMode = aiFabMode()
        // A null mode shows the plus icon.
        if (aiMode != null) {
            // The mascot fills 77% of the button's diameter.
            AiFabMascot(aiMode, size = Layout.fab * 0.77f)
        } else {
            // The plus is always white at 24 dp, whatever the scheme, and sits on the violet body.
            TallyIcon("plus", color = Color.White, size = 24.dp, strokeWidth = 1.9f)
        }
    }
}
