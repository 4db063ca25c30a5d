package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt

/** Blurs only when [radius] is positive; otherwise returns the modifier unchanged. */
fun Modifier.tallyBlur(radius: Dp): Modifier =
    if (radius > 0.dp) this.blur(radius) else this

/**
 * Appear/content reveal — opacity 0→1 + 10dp rise, 240ms, outQuart. Keyed so
 * it re-plays when [key] changes. Reduced motion: fade only, no rise.
 */
@Composable
fun Rise(key: Any?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val reduce = rememberReducedMotion()
    // Keying on [key] resets shown to false, so the fade and rise replay from zero.
    var shown by remember(key) { mutableStateOf(false) }
    LaunchedEffect(key) { shown = true }
    val alpha by animateFloatAsState(if (shown) 1f else 0f, tween(240, easing = Ease.outQuart))
    val dy by animateDpAsState(if (reduce || shown) 0.dp else 10.dp, tween(240, easing = Ease.outQuart))
    // Rounded to whole pixels before translating.
    val px = with(LocalDensity.current) { dy.roundToPx() }.toFloat()
    Box(modifier.graphicsLayer { this.alpha = alpha; translationY = px }) { content() }
}

/**
 * Segmented switcher with one sliding pill thumb. All segments share one font size
 * and one horizontal padding, stepped down (0.5sp at a time) until every label fits;
 * if no step fits, the row scrolls horizontally. Tapping a cell selects it and ticks
 * a haptic; the thumb can also be dragged and lands on the nearest cell.
 *
 * [fullWidth]: the control fills the available width and the cells share it equally.
 * [animate] = false: the thumb moves without animation, as under reduced motion.
 */
@Composable
fun Segmented(
    options: List<String>,
    index: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    fullWidth: Boolean = false,
    cellHeight: Dp = 30.dp,
    animate: Boolean = true,
) {
    val scheme = S
    val view = LocalView.current
    // Light ink means a dark theme.
    val dark = scheme.ink.luminance() > 0.5f
    val reduce = rememberReducedMotion()
    val density = LocalDensity.current
    // Options are translated for the current app language; the labels are used to fit the row.
    val cfg = LocalConfiguration.current
    val lang = AppLanguage.resolve(AppLanguage.selected, cfg.locales[0])
    val labels = remember(options, lang) { options.map { I18n.translate(it, lang) } }
    val measurer = rememberTextMeasurer()
    val textStyle = LocalTextStyle.current
    // Per-cell LEFT + WIDTH in the Row's coordinate space, recorded once laid out.
    val lefts = remember { androidx.compose.runtime.mutableStateMapOf<Int, Dp>() }
    val cellWidths = remember { androidx.compose.runtime.mutableStateMapOf<Int, Dp>() }

    // A duration of 0 makes the thumb jump. The Dp and Float specs share the same timing so that
    // the width and the left edge move together.
    val thumbSpec: TweenSpec<Dp> =
        tween(
            if (reduce || !animate) 0 else 420,
            easing = Ease.springMorph,
        )
    val specPx: TweenSpec<Float> =
        tween(
            if (reduce || !animate) 0 else 420,
            easing = Ease.springMorph,
        )
    val trackPad = 3.dp
    val gap = 3.dp
    // The thumb's left edge in px.
    val thumbLeft = remember { Animatable(0f) }
    var dragging by remember { mutableStateOf(false) }
    var dragIndex by remember { mutableIntStateOf(index) }
    var dragLeft by remember { mutableFloatStateOf(0f) }
    var dragRaw by remember { mutableFloatStateOf(0f) }
    var releaseVelocity by remember { mutableFloatStateOf(0f) } // px/s from the lift
    var pressedIndex by remember { mutableIntStateOf(-1) }
    var pendingIndex by remember { mutableIntStateOf(-1) }

    // A tapped cell stays highlighted until the real selection catches up...
    LaunchedEffect(index) { pendingIndex = -1 }
    // ...or until 1.5s pass without it, so the highlight returns to `index`.
    LaunchedEffect(pendingIndex) {
        val pending = pendingIndex
        if (pending < 0) return@LaunchedEffect
        delay(1500)
        // Clear only if no newer tap has replaced the pending cell during the wait.
        if (pendingIndex == pending) pendingIndex = -1
    }
    var dragWidth by remember { mutableStateOf(0.dp) }
    var held by remember { mutableStateOf(false) }
    val jelly = remember { CapsuleJelly() }
    // Scope for the jelly recovery, launched outside a suspend context.
    val scope = rememberCoroutineScope()
    val latestOnChange = rememberUpdatedState(onChange)

    // The cell the thumb shows: the drag target, else the pressed, pending or committed cell.
    val previewIndex = when {
        dragging -> dragIndex
        pressedIndex >= 0 -> pressedIndex
        pendingIndex >= 0 -> pendingIndex
        else -> index
    }
    val thumbW by animateDpAsState(
        if (dragging) dragWidth else cellWidths[previewIndex] ?: 0.dp,
        thumbSpec,
    )

    // Outside a drag, settle the thumb onto the shown cell, carrying any release velocity.
    LaunchedEffect(previewIndex, lefts[previewIndex], cellWidths[previewIndex], dragging) {
        // During a drag, the offset reads dragLeft directly, and thumbLeft is left alone.
        if (!dragging) {
            val target = with(density) { (lefts[previewIndex] ?: 0.dp).toPx() }
            // The release velocity is used once and then reset, so later settles caused by layout
            // changes tween instead of springing.
            val velocity = releaseVelocity
            releaseVelocity = 0f
            settleThumb(thumbLeft, target, specPx, velocity)
        }
    }
    // While dragging, settle the jelly once per frame.
    LaunchedEffect(dragging) {
        // The loop ends on the next frame after dragging turns false, because the key change
        // cancels this effect.
        while (dragging) {
            withFrameNanos { }
            jelly.settle()
        }
    }
    LaunchedEffect(held, dragging) {
        if (!held && !dragging) jelly.recover(scope)
    }

    BoxWithConstraints(
        (if (fullWidth) modifier.fillMaxWidth() else modifier),
    ) {
        // The track behind the cells.
        Box(
            Modifier
                .matchParentSize()
                .clip(CircleShape)
                .background((if (dark) Color.White else scheme.ink).copy(alpha = if (dark) 0.07f else 0.08f))
                .border(1.dp, (if (dark) Color.White else scheme.ink).copy(alpha = 0.05f), CircleShape),
        )
        val availPx = constraints.maxWidth
        val contentAvail = remember(availPx, fullWidth) {
            // Unbounded width is marked with Int.MAX_VALUE, which makes both fit functions skip
            // measuring and use the default size.
            if (!constraints.hasBoundedWidth) Int.MAX_VALUE
            else availPx - with(density) { trackPad.roundToPx() } * 2
        }
        val fontScale = density.fontScale
        val fit = remember(labels, contentAvail, fullWidth, fontScale, textStyle) {
            if (fullWidth) {
                fitSegmentedFull(
                    labels,
                    contentAvail,
                    with(density) { gap.roundToPx() },
                    density,
                    measurer,
                    textStyle,
                )
            } else {
                fitSegmented(
                    labels,
                    contentAvail,
                    with(density) { gap.roundToPx() },
                    density,
                    measurer,
                    textStyle,
                )
            }
        }

        // Clip only when scrolling, so the scrolled cells stay inside the capsule. Because the
        // padding comes before the scroll, the inset stays fixed.
        val scrollState = rememberScrollState()
        val trackBase = Modifier
            .then(if (fit.scroll) Modifier.clip(CircleShape) else Modifier)
            .padding(trackPad)
            .pointerInput(options.size, fit.scroll, index) {
                dragCapsule(
                    bounds = { (thumbLeft.value - scrollState.value) to thumbW.toPx() },
                    onPress = { held = true },
                    onRelease = {
                        held = false
                        pressedIndex = -1
                    },
                    onDown = { x ->
                        pressedIndex = nearestCellIndex(x + scrollState.value, options.size, lefts, cellWidths, density)
                    },
                    onStart = {
                        dragWidth = thumbW
                        dragRaw = thumbLeft.value
                        dragLeft = thumbLeft.value
                        dragIndex = nearestCellIndex(
                            dragLeft + thumbW.toPx() / 2f, options.size, lefts, cellWidths, density,
                        )
                        dragging = true
                    },
                    onDrag = { dx ->
                        // The thumb follows the finger, rubber-banded past the first and last cell.
                        val last = options.size - 1
                        val min = (lefts[0] ?: 0.dp).toPx()
                        val max = ((lefts[last] ?: 0.dp) + (cellWidths[last] ?: 0.dp)).toPx() - dragWidth.toPx()
                        dragRaw += dx
                        dragLeft = rubberBand(dragRaw, min, max, dragWidth.toPx() * RUBBER_CAP_OF_THUMB)
                        dragIndex = nearestCellIndex(
                            dragLeft + dragWidth.toPx() / 2f, options.size, lefts, cellWidths, density,
                        )
                    },
                    onEnd = { released, _, velocity ->
                        // Continue from where the dragged thumb is; the settle effect takes over.
                        scope.launch { thumbLeft.snapTo(dragLeft) }
                        releaseVelocity = velocity
                        val target = dragIndex
                        dragging = false
                        if (released && target != index) {
                            // Set the pending index before reporting it, so the thumb stays on the
                            // target until index catches up.
                            pendingIndex = target
                            latestOnChange.value(target)
                        }
                    },
                    onCancel = {
                        scope.launch { thumbLeft.snapTo(dragLeft) }
                        dragging = false
                    },
                )
            }
        val track = if (fit.scroll) {
            trackBase
                .then(Modifier.horizontalScroll(scrollState))
        } else {
            trackBase
        }

        Box(track) {
            // The pill thumb: surface fill + hairline, squashed and stretched by the jelly.
            if ((cellWidths[index] ?: 0.dp) > 0.dp) {
                Box(
                    Modifier
                        .offset { IntOffset((if (dragging) dragLeft else thumbLeft.value).roundToInt(), 0) }
                        .width(thumbW)
                        .height(cellHeight)
                        .capsuleDeform(jelly)
                        .shadow(
                            if (held) 6.dp else 3.dp,
                            CircleShape,
                            ambientColor = (if (dark) Color.Black else scheme.ink).copy(alpha = if (dark) 0.5f else 0.12f),
                            spotColor = (if (dark) Color.Black else scheme.ink).copy(alpha = if (dark) 0.5f else 0.12f),
                        )
                        .clip(CircleShape)
                        .background(scheme.surface)
                        .then(if (dark) Modifier.background(Color.White.copy(alpha = 0.16f)) else Modifier)
                        .then(
                            if (GlassMode.enabled) {
                                Modifier.background(
                                    Brush.verticalGradient(
                                        0f to Color.White.copy(alpha = if (dark) 0.1f else 0.5f),
                                        0.55f to Color.Transparent,
                                        1f to scheme.ink.copy(alpha = if (!dark) 0.03f else 0.1f),
                                    ),
                                )
                            } else {
                                Modifier
                            },
                        )
                        .border(1.dp, (if (dark) Color.White else scheme.ink).copy(alpha = 0.09f), CircleShape),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                options.forEachIndexed { i, option ->
                    val selected = i == previewIndex
                    Box(
                        Modifier
                            .then(if (fullWidth) Modifier.weight(1f) else Modifier)
                            .onGloballyPositioned { coords ->
                                with(density) {
                                    lefts[i] = coords.positionInParent().x.toDp()
                                    cellWidths[i] = coords.size.width.toDp()
                                }
                            }
                            .height(cellHeight)
                            .tickOnPress(i != index)
                            .pressable({
                                // Set before onChange, so the highlight moves on the tap instead
                                // of waiting for the new index.
                                pendingIndex = i
                                onChange(i)
                            }),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            option,
                            Modifier.padding(horizontal = fit.hPad),
                            color = if (selected) scheme.ink else scheme.ink.copy(alpha = 0.62f),
                            fontSize = fit.sizeSp.sp,
                            fontWeight = FontWeight.W500,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Squash-and-stretch from [jelly]: X stretches with |eased| and shifts toward the
 * stretch, Y squashes slightly; the press scale applies to both (to X via [pressGainX]).
 */
fun GraphicsLayerScope.capsuleDeformLayer(jelly: CapsuleJelly, pressGainX: Float = 1f) {
    val eased = jelly.eased
    val mag = abs(eased)
    // eased 0.2 gives mag 0.2, stretch 1.29 and a scaleY factor of 0.98.
    val stretch = 1.45f * mag + 1f
    // pressGainX scales only the press dent on X: press 0.9 with gain 0.5 gives pressX 0.95.
    val pressX = (jelly.press.value - 1f) * pressGainX + 1f
    scaleX = pressX * stretch
    scaleY = jelly.press.value * (1f - 0.1f * mag)
    if (mag > 0.002f) {
        // The extra width, width * pressX * (stretch - 1), is split in half and shifted toward the
        // stretch, so the opposite edge stays in place. With width 100px, pressX 1 and stretch
        // 1.29, the shift is 14.5px.
        val shift = size.width * pressX * (stretch - 1f) / 2f
        translationX = if (eased > 0f) shift else -shift
    }
}

fun Modifier.capsuleDeform(jelly: CapsuleJelly): Modifier =
    graphicsLayer { capsuleDeformLayer(jelly) }

/**
 * Thumb gesture. It only starts when the press lands on the thumb ([bounds] = left and
 * width in px, widened by the touch slop). [onDrag] receives the whole travel when the
 * drag starts, then per-event deltas. [onEnd] receives whether the finger lifted
 * normally, whether it lifted within the thumb's bounds, and the release velocity (px/s).
 */
suspend fun PointerInputScope.dragCapsule(
    bounds: () -> Pair<Float, Float>,
    onPress: () -> Unit,
    onRelease: () -> Unit,
    onDown: (Float) -> Unit = {},
    onStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onEnd: (Boolean, Boolean, Float) -> Unit,
    onCancel: () -> Unit = {},
) {
    awaitEachGesture {
        // With requireUnconsumed = false, a down that the cell's press handler already consumed
        // still starts this gesture.
        val down = awaitFirstDown(requireUnconsumed = false)
        val (left, width) = bounds()
        val slop = viewConfiguration.touchSlop
        // A press off the thumb (outside left..left+width widened by the slop on each side), or
        // before the thumb has a width, is ignored entirely: no onPress, and no onRelease.
        if (width <= 0f || down.position.x < left - slop || down.position.x > left + width + slop) {
            return@awaitEachGesture
        }
        onPress()
        onDown(down.position.x)
        var dragging = false
        try {
            var velocity = 0f
            var lastTime = 0L
            fun sample(dx: Float, time: Long) {
                val dt = time - lastTime
                // Velocity comes from the latest sample only: 12px over 8ms gives 12 * 1000 / 8 =
                // 1500 px/s. The first sample only records the time.
                if (lastTime != 0L && dt > 0L) velocity = dx * 1000f / dt
                lastTime = time
            }
            var released = false
            var total = 0f
            var inside = true
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                val dx = change.positionChange().x
                if (change.pressed) {
                    // Another handler consumed the move (for example an enclosing scroll), so the
                    // gesture ends without a lift: released stays false and inside becomes false,
                    // and Segmented then commits nothing.
                    if (change.isConsumed) {
                        inside = false
                        break
                    }
                    if (dragging) {
                        sample(dx, change.uptimeMillis)
                        onDrag(dx)
                        change.consume()
                    } else {
                        total += dx
                        if (abs(total) > slop) {
                            onStart()
                            sample(dx, change.uptimeMillis)
                            // Pass the whole accumulated travel, slop included, so the thumb
                            // catches up with the finger instead of lagging by the slop.
                            onDrag(total)
                            change.consume()
                            dragging = true
                        }
                    }
                    continue
                }
                inside = change.position.x >= left - slop && change.position.x <= left + width + slop
                // A pause before lifting means no flick.
                if (change.uptimeMillis - lastTime > 80L) velocity = 0f
                // The lift event can still carry movement. If that movement crosses the slop, the
                // drag starts on the lift itself. The velocity stays 0 because this is the first
                // sample.
                if (!dragging && abs(total + dx) > slop) {
                    onStart()
                    sample(dx, change.uptimeMillis)
                    onDrag(total + dx)
                    dragging = true
                } else if (dragging && dx != 0f) {
                    sample(dx, change.uptimeMillis)
                    onDrag(dx)
                }
                released = true
                break
            }
            // A press that never crossed the slop ends without onEnd; the cell's own press handler
            // handles that tap.
            if (dragging) onEnd(released, inside, velocity)
        } catch (e: CancellationException) {
            if (dragging) onCancel()
            throw e
        } finally {
            // Runs on every exit after onPress, including cancellation, so held and pressedIndex
            // are always cleared.
            onRelease()
        }
    }
}

private const val RUBBER_BAND = 0.55f
const val RUBBER_CAP_OF_THUMB = 0.35f

/** Past [min]/[max] the overshoot is damped by [RUBBER_BAND] and capped at [cap]. */
fun rubberBand(raw: Float, min: Float, max: Float, cap: Float): Float {
    // Inside [min, max] the raw value is returned unchanged. With min 0, max 100 and cap 35, raw
    // 150 gives 100 + 27.5 = 127.5, and raw 200 is capped at 135.
    val over = if (raw < min) min - raw else if (raw > max) raw - max else return raw
    val damped = (over * RUBBER_BAND).coerceAtMost(cap)
    return if (raw < min) min - damped else max + damped
}

// A non-finite velocity becomes 0; otherwise it is clamped to ±limit.
fun clampFlickVelocity(velocity: Float, limit: Float = 3200f): Float =
    if (velocity.isInfinite() || velocity.isNaN()) 0f else velocity.coerceIn(-limit, limit)

/** Tweens the thumb to [target] at rest; with a release velocity it springs there, carrying it. */
suspend fun settleThumb(
    thumb: Animatable<Float, AnimationVector1D>,
    target: Float,
    tweenSpec: AnimationSpec<Float>,
    velocity: Float,
) {
    val vx = clampFlickVelocity(velocity)
    // A non-finite velocity was clamped to 0 above, so it also takes the plain tween.
    if (vx == 0f) {
        thumb.animateTo(target, tweenSpec)
    } else {
        // Damping ratio 0.62 and stiffness 900, starting from the clamped release velocity.
        thumb.animateTo(target, spring(0.62f, 900f), initialVelocity = vx)
    }
}

// Index of the measured cell whose centre is nearest to centerPx.
fun nearestCellIndex(
    centerPx: Float,
    count: Int,
    lefts: Map<Int, Dp>,
    widths: Map<Int, Dp>,
    density: Density,
): Int {
    // With no measured cell the result is 0. Ties keep the lower index, because the comparison is
    // strict.
    var s = 0
    var m = Float.MAX_VALUE
    repeat(count) { i ->
        val l = lefts[i] ?: return@repeat
        val w = widths[i] ?: return@repeat
        val c = with(density) { l.toPx() + w.toPx() / 2f }
        val dist = abs(c - centerPx)
        if (dist < m) {
            m = dist
            s = i
        }
    }
    return s
}

// Smallest font size (sp) tried when fitting the labels.
private const val SEG_FONT_FLOOR = 10f
private val SEG_H_PADS = listOf(12.dp, 10.dp, 8.dp, 6.dp, 4.dp)

// Largest shared font size (then the widest padding) at which all measured labels plus
// the gaps fit the row; if none fits, the floor size with the smallest padding, scrolling.
private fun fitSegmented(
    labels: List<String>,
    availablePx: Int,
    gapPx: Int,
    density: Density,
    measurer: TextMeasurer,
    style: TextStyle,
): SegFit {
    if (labels.isEmpty() || availablePx == Int.MAX_VALUE) return SegFit(
        Type.sm.value,
        Space.s3,
        false,
    )
    var size = Type.sm.value
    while (size >= SEG_FONT_FLOOR) {
        // Padding is tried widest first at each font size, so a larger font with less padding wins
        // over a smaller font with more.
        for (hPad in SEG_H_PADS) {
            val hPadPx = with(density) { hPad.toPx() }
            // n labels have n - 1 gaps: 3 labels with 3px gaps add 6px to the label widths and
            // their padding.
            var total = (labels.size - 1).coerceAtLeast(0).toFloat() * gapPx
            for (label in labels) {
                total += labelWidth(label, size, measurer, style) + 2 * hPadPx
            }
            if (total <= availablePx) return SegFit(size, hPad, false)
        }
        // Sizes step by 0.5sp from Type.sm down to SEG_FONT_FLOOR inclusive.
        size -= 0.5f
    }
    return SegFit(SEG_FONT_FLOOR, SEG_H_PADS.last(), true)
}

// fullWidth: EQUAL-width cells, so the LONGEST label has to fit one cell.
private fun fitSegmentedFull(
    labels: List<String>,
    availablePx: Int,
    gapPx: Int,
    density: Density,
    measurer: TextMeasurer,
    style: TextStyle,
): SegFit {
    if (labels.isEmpty() || availablePx == Int.MAX_VALUE) return SegFit(
        Type.sm.value,
        Space.s3,
        false,
    )
    // 300px available, a 3px gap and 3 labels give (300 - 6) / 3 = 98px per cell.
    val cellAvail =
        (availablePx - gapPx.toFloat() * (labels.size - 1)) / labels.size
    var size = Type.sm.value
    while (size >= SEG_FONT_FLOOR) {
        for (hPad in SEG_H_PADS) {
            val hPadPx = with(density) { hPad.toPx() }
            val widest = labels.maxOf { labelWidth(it, size, measurer, style) }
            if (widest + 2f * hPadPx <= cellAvail) return SegFit(size, hPad, false)
        }
        size -= 0.5f
    }
    // Equal-width cells never scroll. When even the floor size does not fit, the floor size and
    // the smallest padding are still used, without scrolling.
    return SegFit(SEG_FONT_FLOOR, SEG_H_PADS.last(), false)
}

/**
 * Labels are measured at W500, the same weight the cell text is drawn with, so the measured widths
 * match what is drawn.
 */
private fun labelWidth(label: String, sizeSp: Float, measurer: TextMeasurer, style: TextStyle): Float =
    measurer
        .measure(
            AnnotatedString(label),
            style.copy(fontSize = sizeSp.sp, fontWeight = FontWeight.W500),
        ).size.width
        .toFloat()

/**
 * FAB press scale: pressing scales it down; holding for 360ms confirms with one
 * haptic and scales it further. Reduced motion: no scale and no hold.
 */
@Composable
fun rememberFabPress(): FabPress {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val reduced = rememberReducedMotion()
    val hapticView = LocalView.current
    var held by remember { mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(pressed) {
        // Every press change resets held. Lifting before 360ms cancels the delay, so the confirm
        // haptic never fires.
        held = false
        if (!pressed || reduced) return@LaunchedEffect
        delay(360)
        if (isActive) {
            held = true
            hapticView.tallyConfirm()
        }
    }
    // 0.905 while pressed and 0.855 once held. Without a press, or under reduced motion, the scale
    // is 1.
    val target = if (!pressed || reduced) 1f else if (held) 0.855f else 0.905f
    val scale = animateFloatAsState(
        target,
        if (pressed) spring(0.55f, 1400f) else spring(0.3f, 380f),
        label = "fabPress",
    )
    return remember(scale, pressed, held) { FabPress(interaction, scale, pressed, held) }
}
