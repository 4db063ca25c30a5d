/*
 * Shared Compose building blocks for the tally screens: theme access, reduced-motion detection,
 * press feedback, and small styled pieces such as cards, text styles, chips, buttons, empty states
 * and loading bars. Colors are read from the Scheme exposed through S, so these pieces follow
 * whatever scheme LocalScheme provides at their place in the tree. The parts that animate
 * (pressable and ProgressTrack) first ask rememberReducedMotion and hold still when system
 * animations are off. Chip and Button send their taps through pressable, so they get the same
 * springy squash and no ripple. FloatingCapsule draws a backdrop glass surface when a
 * LayerBackdrop is given and GlassMode is enabled, and falls back to a plain shadowed, opaque fill
 * otherwise.
 */
package plan.jiyiho.cn.tally.ui

import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.LocalScheme
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * A composable getter, so it can only be read during composition; each read returns
 * LocalScheme.current at that point, so a nested provider overrides it for its subtree.
 */
val S: Scheme @Composable get() = LocalScheme.current

/**
 * True only when the global animator duration scale is exactly 0, meaning animations are turned
 * off system-wide; a failed read falls back to 1f, so motion stays on.
 */
@Composable
fun rememberReducedMotion(): Boolean {
    val ctx = LocalContext.current
    // Keyed on the context, so the setting is read once and is not read again while this
    // composition keeps the same context, even if the user changes it meanwhile.
    return remember(ctx) {
        runCatching {
            Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f) == 0f
    }
}

@Composable
fun FloatingCapsule(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(Space.s1),
    backdrop: LayerBackdrop? = null,
    content: @Composable () -> Unit,
) {
    val scheme = S
    val shape = RoundedCornerShape(Radius.dock)
    // This flag and the condition below test the same thing; they must agree so that the glass
    // path skips the opaque background and border added further down.
    val glassMode = backdrop != null && GlassMode.enabled
    // The surface-drawing lambda can outlive a single recomposition, so it reads the scheme
    // through this state to get the newest colors, not the ones captured when it was created.
    val schemeState = rememberUpdatedState(scheme)
    val backdropModifier = if (backdrop != null && GlassMode.enabled) {
        // The last argument to drawGlassPlate is true when the ink is light, i.e. ink luminance
        // above 0.5; white ink (luminance 1.0) gives true, near-black ink gives false.
        Modifier.drawBackdrop(
            backdrop = backdrop,
            shape = { shape },
            effects = { vibrancy() },
            highlight = { Highlight.Default },
            shadow = { GlassMode.shadow(scheme.tabShadow) },
            onDrawSurface = {
                val current = schemeState.value
                drawGlassPlate(
                    CornerRadius(Radius.dock.toPx()),
                    current.surface,
                    current.ink,
                    GlassMode.surfaceAlpha,
                    current.ink.luminance() > 0.5f,
                )
            },
        )
    } else {
        // Used when there is no backdrop or glass is disabled: an 8dp shadow whose ambient and
        // spot colors are both the scheme's tab shadow.
        Modifier.shadow(
            elevation = 8.dp,
            shape = shape,
            ambientColor = scheme.tabShadow,
            spotColor = scheme.tabShadow,
        )
    }
    // The shadow or backdrop comes before clip so the shadow can spread outside the shape; clip
    // comes before background and padding so the fill follows the rounded corners.
    Box(
        modifier = modifier
            .then(backdropModifier)
            .clip(shape)
            .then(
                if (glassMode) {
                    Modifier
                } else {
                    // The glass color is forced to full alpha so this fallback surface is opaque.
                    Modifier
                        .background(scheme.glass.copy(alpha = 1f))
                        .border(1.dp, scheme.glassBorder, shape)
                },
            )
            .padding(padding),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

// ============================================================================
// Interaction
// ============================================================================

/**
 * Press feedback for tappable affordances: a springy scale while pressed
 * (skipped when reduced motion is on), with no ripple indication.
 */
@Composable
fun Modifier.pressable(
    onClick: () -> Unit,
    enabled: Boolean = true,
): Modifier {
    // The same source feeds both clickable and the pressed state, so the squash reacts only to
    // presses on this element.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val reduced = rememberReducedMotion()
    // Pressing uses a stiffer, more damped spring so the squash settles quickly; release uses a
    // looser, bouncier one so the element springs back with some overshoot.
    val spring = if (pressed) {
        spring<Float>(dampingRatio = 0.72f, stiffness = 900f)
    } else {
        spring<Float>(dampingRatio = 0.32f, stiffness = 420f)
    }
    // While pressed, width grows to 1.012 and height shrinks to 0.968, a slight squash; with
    // reduced motion both targets stay at 1f, so nothing moves.
    val contentScale by animateFloatAsState(
        targetValue = if (pressed && !reduced) 1.012f else 1f,
        animationSpec = spring,
        label = "tapSx",
    )
    val contentYScale by animateFloatAsState(
        targetValue = if (pressed && !reduced) 0.968f else 1f,
        animationSpec = spring,
        label = "tapSy",
    )
    return this
        .graphicsLayer {
            this.scaleX = contentScale
            this.scaleY = contentYScale
            // A centered origin keeps the squash symmetric instead of anchoring it to the top-left
            // corner.
            transformOrigin = TransformOrigin.Center
        }
        .clickable(
            interactionSource = src,
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )
}

/**
 * Full-row interaction: a soft selection-grey wash on press so the whole row
 * reads as a single tap target, with no ripple indication.
 */
@Composable
fun Modifier.pressRow(onClick: () -> Unit): Modifier {
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // The wash is the ink color at 4.5% alpha, so it darkens a row on a light scheme and lightens
    // it on a dark one.
    return this
        .background(
            color = if (pressed) S.ink.copy(alpha = 0.045f) else Color.Transparent,
        )
        .clickable(
            interactionSource = src,
            indication = null,
            onClick = onClick,
        )
}

// ============================================================================
// Atoms
// ============================================================================

@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: Dp = Space.s4,
    radius: Dp = Radius.xl,
    content: @Composable () -> Unit,
) {
    // Clip, background and border all use the same radius, so the fill and the 1dp outline line up
    // at the corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radius))
            .background(S.surface)
            .border(1.dp, S.border, RoundedCornerShape(radius))
            .padding(padding),
    ) { content() }
}

/**
 * Slim rounded progress strip; the fill animates unless reduced motion is on.
 */
@Composable
fun ProgressTrack(
    progress: Float,
    modifier: Modifier = Modifier,
    thickness: Dp = 8.dp,
    color: Color = S.violet,
) {
    val scheme = S
    val reduced = rememberReducedMotion()
    // Out-of-range input is clamped: 1.3 draws a full bar and -0.2 an empty one.
    val clamped = progress.coerceIn(0f, 1f)
    val animated by animateFloatAsState(
        targetValue = clamped,
        animationSpec = tween(durationMillis = if (reduced) 0 else 400, easing = Ease.springSmooth),
        label = "progress-track",
    )
    Canvas(modifier = modifier.fillMaxWidth().height(thickness)) {
        // A corner radius of half the height gives round ends; the default 8dp thickness gives a
        // 4dp radius.
        val r = CornerRadius(size.height / 2f, size.height / 2f)
        drawRoundRect(
            color = scheme.divider,
            cornerRadius = r,
            size = size,
        )
        // The fill width scales the track width; for example a 300px track at 0.25 fills 75px from
        // the left.
        val filled = size.width * animated
        // A zero-width fill is skipped, so an empty track shows only the divider-colored
        // background.
        if (filled > 0f) {
            drawRoundRect(
                color = color,
                cornerRadius = r,
                size = size.copy(width = filled),
            )
        }
    }
}

@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = S.inkTertiary,
        fontSize = Type.sm,
        letterSpacing = 0.12.sp,
    )
}

@Composable
fun PageTitle(text: String, modifier: Modifier = Modifier) {
    // The line height is 1.25 times the font size, tighter than body text.
    Text(
        text,
        modifier = modifier,
        color = S.ink,
        fontSize = Type.h1,
        fontWeight = FontWeight.W600,
        letterSpacing = Type.trackingH1.sp,
        lineHeight = (Type.h1.value * 1.25f).sp,
    )
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = S.ink,
        fontSize = Type.h2,
        fontWeight = FontWeight.W600,
        letterSpacing = Type.trackingH2.sp,
    )
}

@Composable
fun Rule(modifier: Modifier = Modifier) {
    Spacer(
        modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(S.divider),
    )
}

@Composable
fun Body(text: String, modifier: Modifier = Modifier, color: Color = S.ink, size: TextUnit = Type.body) {
    // The line height is 1.5 times the font size; for example 16sp text gets 24sp lines.
    Text(
        text,
        modifier = modifier,
        color = color,
        fontSize = size,
        lineHeight = (size.value * 1.5f).sp,
    )
}

/**
 * The same as Body but in the secondary ink color, at the small size by default.
 */
@Composable
fun Muted(
    text: String,
    modifier: Modifier = Modifier,
    size: TextUnit = Type.sm,
) = Body(text, modifier, S.inkSecondary, size)

/** Tiny helper text on a Card. */
@Composable
fun CardNote(text: String, modifier: Modifier = Modifier) = Text(
    text,
    modifier = modifier,
    color = S.inkTertiary,
    fontSize = Type.xs,
    lineHeight = (Type.xs.value * 1.55f).sp,
)

/** Icon centered in a rounded square tile (34dp by default). */
@Composable
fun IconTile(
    name: String,
    modifier: Modifier = Modifier,
    tint: Color = S.violetDeep,
    bg: Color = S.violetBg,
    size: Dp = 34.dp,
    iconSize: Dp = 18.dp,
) {
    // The icon size is independent of the tile size, so resizing the tile does not scale its icon.
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(Radius.sm))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) { TallyIcon(name, tint, size = iconSize) }
}

/** Pill chip. Optional colored dot or leading icon. */
@Composable
fun Chip(
    label: String,
    selected: Boolean,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    dot: Color? = null,
    icon: String? = null,
    height: Dp = 32.dp,
) {
    val scheme = S
    // pressable is added only when onClick is set, so a chip without it takes no taps; it comes
    // before clip, so the whole pill, border included, squashes.
    val m = modifier
        .then(if (onClick != null) Modifier.pressable(onClick) else Modifier)
        .height(height)
        .clip(CircleShape)
        .background(if (selected) scheme.violetBg else scheme.surface)
        .border(1.dp, if (selected) scheme.violet else scheme.border, CircleShape)
        .padding(horizontal = Space.s3)
    androidx.compose.foundation.layout.Row(m, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s1)) {
        // The dot and the icon can both appear, with the dot first.
        if (dot != null) Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
        if (icon != null) TallyIcon(icon, color = if (selected) scheme.violetDeep else scheme.inkSecondary, size = 14.dp)
        Text(
            label,
            color = if (selected) scheme.violetDeep else scheme.inkSecondary,
            fontSize = Type.sm,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Primary / ghost / soft / danger action button. Label keeps one line.
 */
@Composable
fun Button(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tone: BtnTone = BtnTone.PRIMARY,
    height: Dp = 44.dp,
    icon: String? = null,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    val scheme = S
    // Maps the tone to background, foreground and border colors; for DANGER the border matches the
    // background, so no outline shows.
    val (bg, fg, border) = when (tone) {
        BtnTone.PRIMARY -> Triple(scheme.violet, scheme.onAccent, scheme.violet)
        BtnTone.GHOST -> Triple(scheme.surface, scheme.ink, scheme.border)
        BtnTone.SOFT -> Triple(scheme.violetBg, scheme.violetDeep, scheme.violetSoft)
        BtnTone.DANGER -> Triple(scheme.expenseBg, scheme.expense, scheme.expenseBg)
    }
    androidx.compose.foundation.layout.Row(
        modifier
            .height(height)
            .pressable(onClick = onClick, enabled = enabled)
            .clip(RoundedCornerShape(Radius.sm))
            .background(if (enabled) bg else bg.copy(alpha = 0.45f))
            .border(1.dp, border, RoundedCornerShape(Radius.sm))
            .padding(horizontal = Space.s4),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // busy shows a spinner in place of the icon but keeps the label; it does not change
        // enabled, so the button can still be tapped.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 1.6.dp,
                color = fg,
            )
            Spacer(Modifier.width(Space.s2))
        } else if (icon != null) {
            // The icon is sized from the button height; the default 44dp gives about 18.5dp.
            TallyIcon(icon, color = fg, size = (height * 0.42f))
            Spacer(Modifier.width(Space.s2))
        }
        Text(
            label,
            color = fg,
            fontSize = Type.sm,
            fontWeight = FontWeight.W500,
            maxLines = 1,
        )
    }
}

// ============================================================================
// Empty states
// ============================================================================

@Composable
fun EmptyState(
    icon: String,
    title: String,
    body: String = "",
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    val scheme = S
    Column(
        modifier
            .fillMaxWidth()
            .padding(vertical = Space.s5),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        TallyIcon(icon, color = scheme.inkTertiary, size = 28.dp)
        Text(title, color = scheme.inkSecondary, fontSize = Type.body, fontWeight = FontWeight.W600)
        // An empty or whitespace-only body is left out, so only the icon and title show.
        if (body.isNotBlank()) {
            Text(
                body,
                color = scheme.inkTertiary,
                fontSize = Type.sm,
                lineHeight = (Type.sm.value * 1.6f).sp,
                textAlign = TextAlign.Center,
            )
        }
        // The spacer adds to the column's own gap, putting more room above the action than between
        // the other lines.
        if (action != null) { Spacer(Modifier.height(Space.s2)); action() }
    }
}

/**
 * Lightweight empty state: icon and title on one row, with an optional
 * one-line body and action below.
 */
@Composable
fun CompactEmptyState(
    icon: String,
    title: String,
    body: String = "",
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    val scheme = S
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            TallyIcon(icon, color = scheme.inkTertiary, size = 20.dp)
            Text(title, color = scheme.inkSecondary, fontSize = Type.body, fontWeight = FontWeight.W600)
        }
        // The body is capped at one line and cut off with an ellipsis, unlike the centered,
        // wrapping body in EmptyState.
        if (body.isNotBlank()) {
            Text(
                body,
                color = scheme.inkTertiary,
                fontSize = Type.sm,
                lineHeight = (Type.sm.value * 1.5f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (action != null) {
            // A smaller extra gap than in EmptyState.
            Spacer(Modifier.height(Space.s1))
            action()
        }
    }
}

// ============================================================================
// Skeleton — minimal loading placeholder.
// ============================================================================

@Composable
fun Skeleton(lines: Int = 3, modifier: Modifier = Modifier) {
    val scheme = S
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        // The last bar is 60% wide so the block looks like a paragraph; with lines = 3 there are
        // two full bars and one short one, with 1 the only bar is short, and 0 or less draws
        // nothing.
        repeat(lines) { i ->
            Box(
                Modifier
                    .fillMaxWidth(if (i == lines - 1) 0.6f else 1f)
                    .height(14.dp)
                    .clip(RoundedCornerShape(Radius.xs))
                    .background(scheme.divider),
            )
        }
    }
}
