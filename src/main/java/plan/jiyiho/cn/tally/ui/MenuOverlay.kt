/*
 * Anchored pop-up menus: a press modifier opens a menu and, if held past a short delay, lets the
 * finger slide over rows and release to pick. The panel grows out of the anchor's rectangle and
 * shrinks back into it on close. pressToOpen feeds window-space pointer positions into a shared
 * MenuGesture, and menuRow records each row's window bounds into the same object. The panel reads
 * that gesture's highlight, passes it to its content for row tinting, ticks haptics on it, and
 * owns the gesture's release callback only while composed. MenuOverlayHost draws the panel a
 * MenuHostState describes and clears that state once the close animation ends.
 */
package plan.jiyiho.cn.tally.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import com.kyant.backdrop.backdrops.LayerBackdrop
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Layout
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * How long a press must be held before it stops being a tap and starts carrying the finger over
 * rows; a finger that lifts within 90 ms only opens the menu.
 */
private const val PressOpenDelayMs = 90L

val LocalMenuHost = compositionLocalOf<MenuHostState?>(defaultFactory = NoMenuHost)

@Composable
fun MenuOverlayHost(state: MenuHostState) {
    // With no spec nothing is drawn, so clearing the state is what removes the panel.
    val spec = state.spec ?: return
    // The dismiss callback clears the host state before the caller's own onDismissed runs.
    AnchoredMenuPanel(
        anchor = spec.anchor, width = spec.width, estimatedHeight = spec.estimatedHeight,
        gesture = spec.gesture, backdrop = spec.backdrop, maxPanelHeight = spec.maxPanelHeight,
        cornerRadius = spec.cornerRadius, dimmed = spec.dimmed,
        onPick = spec.onPick,
        onClosing = spec.onClosing,
        onDismissed = { state.clear(); spec.onDismissed() },
        content = spec.content,
    )
}

@Composable
fun Modifier.pressToOpen(
    gesture: MenuGesture,
    enabled: Boolean = true,
    onPress: () -> Unit,
): Modifier {
    // Last layout coordinates of the pressed element, used to convert pointer positions into
    // window space while carrying.
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val reduced = rememberReducedMotion()
    val press = remember { mutableStateOf(false) }
    val latestPress by rememberUpdatedState(onPress)

    // While pressed the element widens 1.2% and flattens 3.2% on a stiff spring, then springs back
    // more loosely on release; with reduced motion both targets stay 1 and nothing scales.
    val scaleX by animateFloatAsState(
        if (press.value && !reduced) 1.012f else 1f,
        if (press.value) spring(0.72f, 900f) else spring(0.32f, 420f),
        label = "menuPressSx",
    )
    val scaleY by animateFloatAsState(
        if (press.value && !reduced) 0.968f else 1f,
        if (press.value) spring(0.72f, 900f) else spring(0.32f, 420f),
        label = "menuPressSy",
    )

    return this
        .onGloballyPositioned { coords = it }
        .graphicsLayer {
            this.scaleX = scaleX
            this.scaleY = scaleY
            transformOrigin = TransformOrigin.Center
        }
        .pointerInput(enabled) {
            // The detector is keyed on enabled, so toggling it restarts the detector, and a
            // disabled element installs no gesture at all.
            if (!enabled) return@pointerInput
            awaitEachGesture {
                val down = awaitFirstDown()
                press.value = true
                // A short tap just opens the menu; holding past the delay lets the finger slide onto a row.
                var cancelled = false
                // tap is non-null when the finger lifts within the delay and null on timeout;
                // cancelled is set only when waitForUpOrCancellation returns null, and in that
                // case the menu is not opened.
                val tap = withTimeoutOrNull(PressOpenDelayMs) { waitForUpOrCancellation().also { cancelled = it == null } }
                if (!cancelled) latestPress()
                // Carrying starts only after a timeout: a 60 ms tap opens the menu and stops here,
                // while a 200 ms hold opens it and then tracks the finger until it lifts.
                if (tap == null && !cancelled) {
                    gesture.carrying = true
                    var pointer = down
                    while (pointer.pressed) {
                        val event = awaitPointerEvent()
                        // Only the pointer that started the gesture is followed; if it drops out
                        // of the event, the loop ends as a release.
                        pointer = event.changes.firstOrNull { it.id == down.id } ?: break
                        // Before the first layout there are no coordinates, so the event is
                        // skipped instead of moved.
                        val origin = coords ?: continue
                        val position = origin.localToWindow(pointer.position)
                        gesture.move(position)
                        // Consuming the change keeps other detectors from also acting on the drag.
                        pointer.consume()
                    }
                    // The highlight is read before carrying is cleared, and a release over no row
                    // (a negative index) picks nothing.
                    val picked = gesture.highlight
                    gesture.carrying = false
                    if (picked >= 0) gesture.onRelease?.invoke(picked)
                }
                press.value = false
            }
        }
        .semantics {
            if (enabled) {
                role = Role.Button
                // Accessibility clicks call onPress directly, without the press animation or the
                // drag path.
                onClick { onPress(); true }
            }
        }
}

/**
 * Stores the row's bounds under its index in window coordinates, the same space pressToOpen passes
 * to gesture.move.
 */
fun Modifier.menuRow(gesture: MenuGesture, index: Int): Modifier =
    this.onGloballyPositioned { gesture.bounds[index] = it.boundsInWindow() }

@Composable
fun AnchoredMenuPanel(
    anchor: Rect,
    width: Dp,
    estimatedHeight: Dp,
    gesture: MenuGesture,
    backdrop: LayerBackdrop?,
    maxPanelHeight: Dp = 300.dp,
    cornerRadius: Dp = 12.dp,
    dimmed: Boolean = false,
    onPick: (Int) -> Unit,
    onClosing: () -> Unit = {},
    onDismissed: () -> Unit = {},
    content: @Composable ColumnScope.(highlight: Int, pick: (Int) -> Unit, close: () -> Unit) -> Unit,
) {
    val scheme = s
    val density = LocalDensity.current
    val reduced = rememberReducedMotion()
    val haptics = LocalHapticFeedback.current

    // The overlay's window position, needed because anchor is in window coordinates while the
    // panel is placed in overlay coordinates.
    var overlayOrigin by remember { mutableStateOf(Offset.Zero) }
    // The panel's laid-out size; it stays zero until the first measure, and until then the
    // estimate is used.
    var panelSize by remember { mutableStateOf(IntSize.Zero) }
    var closing by remember { mutableStateOf(false) }
    // posP drives the panel's center, and sizeP drives its size, corner radius and blur; both run
    // toward one on open and back to zero on close.
    val posP = remember { Animatable(0.001f) }
    val sizeP = remember { Animatable(0.001f) }
    val scroll = rememberScrollState()

    // The closing flag makes close run once: back, scrim taps and picks may all call it, but
    // onClosing fires and the close animation starts only the first time.
    val close: () -> Unit = remember(onClosing) {
        { if (!closing) { closing = true; onClosing() } }
    }

    // The effect is keyed on Unit, so the release handler keeps the onPick and close from the
    // first composition, and it is removed on dispose.
    DisposableEffect(Unit) {
        gesture.onRelease = PickOrCloseHandler(onPick, close)
        onDispose { gesture.onRelease = null }
    }

    LaunchedEffect(Unit) {
        // Size and position spring together; reduced motion uses damping 1 so neither overshoots,
        // otherwise 0.86 lets them pass 1 briefly.
        launch { sizeP.animateTo(1f, spring(if (reduced) 1f else 0.86f, 250f)) }
        posP.animateTo(1f, spring(if (!reduced) 0.86f else 1f, 250f))
    }
    // Starting animateTo on the same Animatables cancels any open animation still running, so
    // closing mid-open reverses from the current values.
    LaunchedEffect(closing) {
        if (!closing) return@LaunchedEffect
        val duration = if (reduced) 0 else 160
        launch { sizeP.animateTo(0f, tween(duration, easing = Ease.outQuart)) }
        posP.animateTo(0f, tween(duration, easing = Ease.outQuart))
        // This runs once the position tween ends; the size tween has the same duration, and the
        // host then removes the panel.
        onDismissed()
    }

    val highlight = gesture.highlight

    // Haptics tick on each highlight change while the finger is carrying, but not when the
    // highlight is negative.
    LaunchedEffect(highlight) {
        if (highlight >= 0 && gesture.carrying) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }

    // Back runs the animated close instead of dropping the panel at once.
    BackHandler { close() }

    BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned { overlayOrigin = it.positionInWindow() }) {
        // This full-screen layer sits under the panel and catches outside taps even when undimmed;
        // any tap closes.
        Box(
            Modifier.fillMaxSize()
                .background(if (dimmed) scheme.scrim else Color.Transparent)
                .pointerInput(Unit) { detectTapGestures { close() } },
        )

        val maxW = constraints.maxWidth.toFloat()
        val maxH = constraints.maxHeight.toFloat()
        val margin = with(density) { 12.dp.toPx() }
        val gap = with(density) { 6.dp.toPx() }
        val neckRadius = with(density) { 26.dp.toPx() }
        val neckWidth = with(density) { 16.dp.toPx() }
        val neckGap = with(density) { 6.dp.toPx() }
        // Space kept clear above the bottom dock.
        val dockClearance = with(density) { (Layout.dockHeight + Layout.dockBottomMargin + 20.dp).toPx() }
        val maxPanelPx = with(density) { maxPanelHeight.toPx() }
        val widthPx = with(density) { width.toPx() }

        // Width is capped to the overlay minus both margins and kept at least 1 px.
        val panelWidth = widthPx.coerceAtMost((maxW - 2 * margin).coerceAtLeast(1f))
        val measured = if (panelSize.height > 0) panelSize.height.toFloat() else 0f
        val estimated = with(density) { estimatedHeight.toPx() }.coerceAtMost(maxPanelPx)
        val availableH = maxH - 2 * margin
        // The measured height wins once known, and before that the estimate capped to
        // maxPanelHeight is used; either is then capped to the overlay minus margins.
        val panelHeight = (if (measured > 0f) measured else estimated).coerceAtMost(availableH)

        val anchorTop = anchor.top - overlayOrigin.y
        val anchorBottom = anchor.bottom - overlayOrigin.y
        // Example at density 1 with dockClearance 100: an anchor at 1460..1500, maxH 1800 and
        // estimate 300 give below 1506, and 1806 > 1688. Since 1460 - 6 - 300 = 1154 ≥ 12, the
        // panel opens upward at top 1154; the dock test uses the estimate, not the measured
        // height.
        val below = anchorBottom + gap
        // Open upward when the panel would run into the dock and it fits above the anchor.
        val above = estimated + below > maxH - margin - dockClearance && anchorTop - gap - panelHeight >= margin

        // The panel aligns to the anchor's left edge, clamped between the margins; if it is too
        // wide, the upper bound falls back to margin and the panel pins there.
        val left = (anchor.left - overlayOrigin.x)
            .coerceIn(margin, (maxW - panelWidth - margin).coerceAtLeast(margin))
        // The vertical clamp keeps the panel inside the margins even when neither side had room.
        val top = (if (above) anchorTop - gap - panelHeight else below)
            .coerceIn(margin, (maxH - panelHeight - margin).coerceAtLeast(margin))

        // from is the anchor in overlay coordinates and to is the final panel rectangle.
        val from = Rect(anchor.left - overlayOrigin.x, anchorTop, anchor.right - overlayOrigin.x, anchorBottom)
        val to = Rect(left, top, left + panelWidth, top + panelHeight)
        // Size and position morph from the anchor to the panel on separate animations.
        val liveW = lerp(from.width, to.width, sizeP.value)
        val liveH = lerp(from.height, to.height, sizeP.value)
        val centerX = lerp(from.center.x, to.center.x, posP.value)
        val centerY = lerp(from.center.y, to.center.y, posP.value)
        // Left and top come from the interpolated center, so the panel grows evenly around a
        // moving center rather than from a corner.
        val liveLeft = centerX - liveW / 2f
        val liveTop = centerY - liveH / 2f

        // The radius goes from half the anchor's shorter side, a pill, to cornerRadius; progress
        // is clamped so that spring overshoot past 1 does not extrapolate the radius.
        val radius = with(density) {
            lerp(min(from.width, from.height) / 2f, cornerRadius.toPx(), sizeP.value.coerceIn(0f, 1f)).toDp()
        }
        val shape = RoundedCornerShape(radius)

        // Row taps report the index and then run the animated close.
        val pick: (Int) -> Unit = remember(onPick, close) {
            { index -> onPick(index); close() }
        }

        // The neck is drawn only in goo mode with a backdrop; the upper rectangle is passed first,
        // which is the live panel when opening upward and the anchor otherwise.
        val neck = if (GlassMode.goo && backdrop != null) {
            val liveRect = Rect(liveLeft, liveTop, liveLeft + liveW, liveTop + liveH)
            if (above) LiquidNeck.rectVertical(liveRect, from, neckRadius, neckWidth, neckGap)
            else LiquidNeck.rectVertical(from, liveRect, neckRadius, neckWidth, neckGap)
        } else null

        if (neck != null && backdrop != null) {
            // Neck corners are half the neck's shorter side, so the neck is fully rounded.
            val neckSpan = min(neck.width, neck.height)
            val neckCorner = with(density) { (neckSpan / 2f).toDp() }
            Box(
                Modifier
                    .offset { IntOffset(neck.left.roundToInt(), neck.top.roundToInt()) }
                    .size(with(density) { neck.width.toDp() }, with(density) { neck.height.toDp() })
                    .glassOverlay(
                        backdrop, scheme, RoundedCornerShape(50),
                        floatArrayOf(neckCorner.value, neckCorner.value, neckCorner.value, neckCorner.value),
                        neckSpan / density.density, 0.7f,
                    ),
            )
        }

        // The panel is laid out at its final width and the graphics layer scales it from the
        // top-left down to the live size; for example, panelWidth 240 with liveW 120 draws it at
        // scale 0.5. Scaling leaves the layout size alone, so the measured height stays the final
        // one.
        val panelModifier = Modifier
            .offset { IntOffset(liveLeft.roundToInt(), liveTop.roundToInt()) }
            .width(with(density) { panelWidth.toDp() })
            .heightIn(max = with(density) { availableH.toDp() })
            .onGloballyPositioned { panelSize = it.size }
            .graphicsLayer {
                // The zero checks keep the scale at 1 instead of dividing by zero.
                scaleX = if (panelWidth > 0f) liveW / panelWidth else 1f
                scaleY = if (panelHeight > 0f) liveH / panelHeight else 1f
                transformOrigin = TransformOrigin(0f, 0f)
            }

        // With a backdrop the panel is a glass surface, and without one it gets a shadow, a raised
        // background and a border; either way its content is clipped to the morphing shape.
        Box(
            panelModifier.then(
                if (backdrop != null) Modifier.glassOverlay(
                    backdrop, scheme, shape,
                    floatArrayOf(radius.value, radius.value, radius.value, radius.value), 48f, 0.7f,
                )
                else Modifier.shadow(12.dp, shape).background(scheme.surfaceRaised).border(1.dp, scheme.border, shape),
            ).clip(shape),
        ) {
            // Content taller than maxPanelHeight scrolls, and rows receive the current highlight,
            // the pick callback and close.
            Column(
                Modifier.fillMaxWidth()
                    .morphBlur(morphBlurRadius(sizeP.value, with(density) { 10.dp.toPx() }))
                    .heightIn(max = with(density) { maxPanelPx.toDp() })
                    .verticalScroll(scroll),
            ) { content(highlight, pick, close) }
        }
    }
}

@Composable
fun menuRowBackground(index: Int, highlight: Int, selected: Int): Color {
    val scheme = s
    // The highlight branch is checked first; both matches give violetBg, and every other row is
    // transparent.
    return when (index) { highlight -> scheme.violetBg; selected -> scheme.violetBg; else -> Color.Transparent }
}
