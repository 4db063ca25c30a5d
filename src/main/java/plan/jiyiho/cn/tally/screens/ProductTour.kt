/*
 * Runs a first-run spotlight tour over the app: a dimmed scrim with a rounded cutout around one
 * on-screen element at a time, plus a white tip bubble that explains it. awaitTarget polls
 * TourTargets for a step's bounds, and placeHole moves five Animatables that describe the cutout.
 * ProductTour draws the scrim from those same values and positions the bubble from them too, so
 * the hole and the bubble move together. The first LaunchedEffect must place the hole and set
 * ready before the index and rotation effects do anything. Both the skip pill and the last step's
 * button go through finish, which fades the overlay and then calls onDismiss once.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.TourTarget
import plan.jiyiho.cn.tally.ui.TourTargets
import plan.jiyiho.cn.tally.ui.S
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.rememberReducedMotion
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * The list order sets the step order, and index reads from it. The first step's target must report
 * bounds, or the tour ends at once.
 */
internal val SPOTLIGHT_STEPS = listOf(
    SpotlightStep(
        title = "先点这里记一笔",
        body = "支出、收入、转账都从这里开始，金额是唯一必填项。",
        target = TourTarget.ENTRY,
    ),
    SpotlightStep(
        title = "每笔账都归在这里",
        body = "明细按天汇总，向左滑任意一笔就能修改或删除。",
        target = TourTarget.TRANSACTIONS,
    ),
    SpotlightStep(
        title = "收支已经算好了",
        body = "统计页看本月收支、分类占比和支出排行。",
        target = TourTarget.ANALYTICS,
    ),
)

// Text colours inside the white bubble.
internal val BUBBLE_INK = Color(0xFF17171A)
internal val BUBBLE_BODY = Color(0xFF5F5F66)
/**
 * Muted colour for the step counter such as 2/3.
 */
private val BUBBLE_QUIET = Color(0xFF9A9AA1)

// Polls for the target's on-screen bounds: up to 30 tries, 50 ms apart.
private suspend fun awaitTarget(target: TourTarget): Rect? {
    // Targets may not be laid out yet when the tour starts, so this retries. At most 30 polls 50
    // ms apart gives roughly 1.5 s before giving up.
    repeat(30) {
        val rect = TourTargets.rect(target)
        // Bounds of 1px or less in either direction count as not yet measured.
        if (rect.width > 1f && rect.height > 1f) return rect
        delay(50)
    }
    // Null means the target never appeared; each caller decides whether to end the tour or keep
    // the current hole.
    return null
}

/**
 * First-run tour: dark overlay + rounded-rect spotlight cutout + white tip
 * bubble with "下一步"/"知道了".
 *
 * [visible] false renders nothing.
 * [onDismiss] fires when the user finishes or skips.
 */
@Composable
fun ProductTour(
    visible: Boolean,
    onDismiss: () -> Unit,
) {
    // This returns before any remember call, so hiding the tour drops its state, and showing it
    // again starts at step 0 with a fresh fade-in.
    if (!visible) return

    val reducedMotion = rememberReducedMotion()
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Status bar height in pixels, used as the upper limit when deciding whether the bubble fits
    // above the hole.
    val statusTop = WindowInsets.statusBars.getTop(density).toFloat()

    // The tour toggles status-bar icon colour so contrast works over the dark
    // overlay; restore the paper-based appearance when we leave.
    val view = LocalView.current
    // Read during composition; onDispose restores the bar appearance from this captured value.
    val darkPaper = S.paper.luminance() < 0.5f
    DisposableEffect(view) {
        // When no Activity is found, controller is null and every appearance call below does
        // nothing.
        val window = view.context.findActivity()?.window
        val controller = window?.let { WindowInsetsControllerCompat(it, view) }
        // Setting false asks for light bar icons, which read against the dark scrim.
        controller?.isAppearanceLightStatusBars = false
        controller?.isAppearanceLightNavigationBars = false
        onDispose {
            // On a light paper this is true (dark icons); on a dark paper it is false.
            controller?.isAppearanceLightStatusBars = !darkPaper
            controller?.isAppearanceLightNavigationBars = !darkPaper
        }
    }

    // Skipping and the last step's button both finish the tour; `finishing`
    // keeps it from running twice.
    var index by remember { mutableIntStateOf(0) }
    // ready gates the bubble and both follow-up effects until the first hole has been snapped into
    // place.
    var ready by remember { mutableStateOf(false) }
    var finishing by remember { mutableStateOf(false) }
    // Measured bubble size; it is zero until the first layout pass, which makes placeBelow false
    // on the first frame.
    var bubbleSize by remember { mutableStateOf(IntSize.Zero) }

    // Overlay alpha from 0 to 1, shared by the scrim, the bubble and the skip pill so all three
    // fade together.
    val overlay = remember { Animatable(0f) }
    val holeLeft = remember { Animatable(0f) }
    val holeTop = remember { Animatable(0f) }
    val holeWidth = remember { Animatable(0f) }
    val holeHeight = remember { Animatable(0f) }
    val holeRadius = remember { Animatable(0f) }
    // The bubble starts at 84% scale and springs up to 1 after the overlay has faded in.
    val bubbleScale = remember { Animatable(0.84f) }

    val scope = rememberCoroutineScope()
    // Keeps the newest onDismiss, so the finish coroutine calls the caller's current lambda even
    // if it changed during the fade.
    val latestDismiss by rememberUpdatedState(onDismiss)
    // A 0 ms tween under reduced motion makes every hole move finish instantly.
    val morph = tween<Float>(if (reducedMotion) 0 else 400, easing = Ease.outQuart)

    val finish: () -> Unit = {
        if (!finishing) {
            // Set before the fade starts, so a second tap on skip or the button during the 240 ms
            // fade does nothing.
            finishing = true
            scope.launch {
                overlay.animateTo(0f, tween(if (reducedMotion) 0 else 240, easing = Ease.outQuart))
                // Runs only after the fade-out has completed.
                latestDismiss()
            }
        }
    }

    // Wait for the first target; if it never shows up, end the tour.
    LaunchedEffect(Unit) {
        val targetRect = awaitTarget(SPOTLIGHT_STEPS[0].target)
        if (targetRect == null) {
            finish()
            return@LaunchedEffect
        }
        // A snap avoids sliding the hole in from its initial 0,0 size on the first show.
        placeHole(density, holeLeft, holeTop, holeWidth, holeHeight, holeRadius, morph, targetRect, snap = true)
        // Set before the fade-in, so the bubble composes and fades in with overlay.value.
        ready = true
        overlay.animateTo(1f, tween(if (reducedMotion) 0 else 240, easing = Ease.outQuart))
        // This runs only after the overlay animation returns, so the scale spring follows the fade
        // rather than overlapping it.
        bubbleScale.animateTo(
            1f,
            if (reducedMotion) tween(0) else spring(dampingRatio = 0.58f, stiffness = 380f),
        )
    }

    LaunchedEffect(index) {
        // Step 0 is handled by the first effect, and this effect also runs with index 0 on first
        // composition, so both cases are skipped.
        if (!ready || index == 0) return@LaunchedEffect
        val targetRect = awaitTarget(SPOTLIGHT_STEPS[index].target)
            ?: return@LaunchedEffect
        // snapTo stops any spring still running from the first effect, so tapping next early shows
        // the bubble at full size.
        bubbleScale.snapTo(1f)
        // Animates from the current hole to the new target; bx and by read these values, so the
        // bubble slides along with the hole.
        placeHole(density, holeLeft, holeTop, holeWidth, holeHeight, holeRadius, morph, targetRect, snap = false)
    }

    // Device rotation changes the screen-space targets.  Reacquire the same
    // step instead of leaving the previous frame's hole on the wrong element.
    LaunchedEffect(configuration.screenWidthDp, configuration.screenHeightDp) {
        // Before ready, the first effect still owns placement. After that, the current index is
        // re-resolved against the new layout.
        if (!ready) return@LaunchedEffect
        val targetRect = awaitTarget(SPOTLIGHT_STEPS[index].target)
            ?: return@LaunchedEffect
        placeHole(density, holeLeft, holeTop, holeWidth, holeHeight, holeRadius, morph, targetRect, snap = false)
    }

    // Pulsing alpha for the ring around the hole; held steady when motion is reduced.
    val edgePulse by rememberInfiniteTransition("spotlight-edge").animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(1500, easing = FastOutSlowInEasing),
            RepeatMode.Reverse,
        ),
        label = "spotlight-edge-alpha",
    )
    // Under reduced motion the ring stays at a fixed 0.8 alpha instead of pulsing between 0.4 and
    // 1.
    val edgeAlpha = if (reducedMotion) 0.8f else edgePulse

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val marginPx = with(density) { Space.s4.toPx() }
        // The bubble width is the screen width minus 32dp, kept between 240dp and 340dp. For
        // example, 300dp gives 268dp, 400dp caps at 340dp and 250dp is raised to 240dp.
        val bubbleWidth = (maxWidth - 32.dp).coerceAtMost(340.dp).coerceAtLeast(240.dp)
        val bubbleWidthPx = with(density) { bubbleWidth.toPx() }
        val gapPx = with(density) { 12.dp.toPx() }
        val insetPx = with(density) { 22.dp.toPx() }
        val widthPx = constraints.maxWidth.toFloat()
        // Bubble X/Y follow the *animated* hole so the cutout and the bubble
        // stay coordinated during step transitions.
        val holeCenterX = holeLeft.value + holeWidth.value / 2f
        // Centres the bubble on the hole, clamped to the screen margins. With width 1080, bubble
        // 900 and margin 48, the range is 48..132; a hole centre of 100 gives -350, which becomes
        // 48. The inner coerceAtLeast keeps the upper bound from dropping below the lower one,
        // because coerceIn throws on an empty range.
        val bx = (holeCenterX - bubbleWidthPx / 2f)
            .coerceIn(marginPx, (widthPx - bubbleWidthPx - marginPx).coerceAtLeast(marginPx))
        val topUnsafe = statusTop + marginPx
        val availableAbove = holeTop.value - gapPx - bubbleSize.height
        // The bubble goes below only once it has been measured and its top would reach into the
        // status bar plus margin. For example, holeTop 300, gap 36 and height 400 leave -136
        // above, so it is placed below.
        val placeBelow = bubbleSize.height > 0 && availableAbove < topUnsafe
        val by = if (placeBelow) {
            holeTop.value + holeHeight.value + gapPx
        } else {
            holeTop.value - bubbleSize.height - gapPx
        }
        // The hole centre in the bubble's own coordinates, which SpotlightPointer uses to aim the
        // caret.
        val arrowX = holeCenterX - bx

        // Full-screen scrim with the spotlight cutout.
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            // Every change is marked consumed in the Initial pass, so touch
                            // handlers that respect consumption do not react to taps on the scrim.
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            event.changes.forEach { it.consume() }
                        }
                    }
                }
                .graphicsLayer { alpha = overlay.value },
        ) {
            val left = holeLeft.value
            val top = holeTop.value
            val w = holeWidth.value
            val h = holeHeight.value
            val radius = holeRadius.value

            // Dim everything except the rounded cutout.
            clipPath(
                Path().apply {
                    // Path of the cutout; with radius set to half the height by placeHole, its
                    // ends are fully rounded.
                    addRoundRect(RoundRect(left, top, left + w, top + h, CornerRadius(radius)))
                },
                clipOp = ClipOp.Difference,
            ) {
                // Because of ClipOp.Difference, this fill covers the whole canvas except the
                // rounded cutout.
                drawRect(color = Color(0xCC111827))
            }

            // Ring hugging the hole, modulated by the alpha pulse.
            val inflate = 2f
            // The ring sits 2px outside the hole on every side and grows its corner radius by the
            // same 2px, so it stays concentric with the cutout.
            drawRoundRect(
                color = Color.White,
                topLeft = Offset(left - inflate, top - inflate),
                size = Size(w + inflate * 2, h + inflate * 2),
                cornerRadius = CornerRadius(radius + inflate, radius + inflate),
                style = Stroke(width = 3f),
                alpha = edgeAlpha,
            )
        }

        if (ready) {
            Column(
                Modifier
                    .offset { IntOffset(bx.toInt(), by.toInt()) }
                    .width(bubbleWidth)
                    .onGloballyPositioned { bubbleSize = it.size }
                    .graphicsLayer {
                        alpha = overlay.value
                        val scale = bubbleScale.value
                        scaleX = scale
                        scaleY = scale
                        // Scaling pivots on the edge nearest the hole: the top when the bubble is
                        // below the hole, the bottom when it is above.
                        this.transformOrigin = TransformOrigin(0.5f, if (placeBelow) 0f else 1f)
                    },
            ) {
                if (placeBelow) {
                    // The caret sits above the bubble and points up at a hole that lies above it.
                    SpotlightPointer(pointerX = arrowX, up = true, inset = insetPx)
                }

                Column(
                    Modifier
                        .fillMaxWidth()
                        .shadow(
                            22.dp,
                            RoundedCornerShape(Radius.xl),
                            ambientColor = Color.Black.copy(alpha = 0.26f),
                            spotColor = Color.Black.copy(alpha = 0.34f),
                        )
                        .clip(RoundedCornerShape(Radius.xl))
                        .background(Color.White)
                        .padding(horizontal = Space.s5, vertical = Space.s4),
                ) {
                    // Keyed on index, so the title and body cross-fade whenever the step changes.
                    AnimatedContent(
                        index,
                        transitionSpec = {
                            if (reducedMotion) {
                                fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                            } else {
                                fadeIn() togetherWith fadeOut()
                            }
                        },
                        label = "spotlight-copy",
                    ) { step ->
                        Column {
                            Text(
                                SPOTLIGHT_STEPS[step].title,
                                color = BUBBLE_INK,
                                fontSize = Type.sm,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                SPOTLIGHT_STEPS[step].body,
                                color = BUBBLE_BODY,
                                fontSize = Type.sm,
                            )
                        }
                    }
                    Spacer(Modifier.height(Space.s4))
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // One-based counter; the second of three steps shows 2/3.
                        Text(
                            "${index + 1}/${SPOTLIGHT_STEPS.size}",
                            color = BUBBLE_QUIET,
                            fontSize = Type.xs,
                        )
                        Spacer(Modifier.weight(1f))
                        val isLast = index == SPOTLIGHT_STEPS.lastIndex
                        Button(
                            label = if (isLast) "知道了" else "下一步",
                            onClick = {
                                if (!finishing) {
                                    // The finishing guard ignores taps during the fade-out. The
                                    // last step finishes the tour; every other step advances
                                    // index, which triggers the index effect.
                                    if (index == SPOTLIGHT_STEPS.lastIndex) finish() else index += 1
                                }
                            },
                            height = 38.dp,
                            icon = if (isLast) "check" else "chevron_right",
                        )
                    }
                }

                if (!placeBelow) {
                    SpotlightPointer(pointerX = arrowX, up = false, inset = insetPx)
                }
            }
        } // if (ready)

        // Skip — top-right translucent pill.
        Row(
            Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = Space.s3, end = Space.s4)
                .graphicsLayer { alpha = overlay.value }
                .pressable({ finish() })
                .clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.12f))
                .border(1.dp, Color.White.copy(alpha = 0.28f), RoundedCornerShape(50))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping this pill calls the same finish as the last step, so the guard and the
            // fade-out apply here too.
            Text(
                "跳过",
                color = Color.White,
                fontSize = Type.sm,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun SpotlightPointer(pointerX: Float, up: Boolean, inset: Float) {
    // A 9dp strip, as wide as the bubble, that holds the caret.
    Canvas(Modifier.fillMaxWidth().height(9.dp)) {
        // Keep the caret at least [inset] away from either edge of the bubble.
        val x = pointerX.coerceIn(inset, (size.width - inset).coerceAtLeast(inset))
        // The half-width equals the strip height, so the caret spans 18dp at its base.
        val half = 9.dp.toPx()
        val path = Path().apply {
            // For up the apex is at y=0 and the base along the bottom edge; the else branch flips
            // this.
            if (up) {
                moveTo(x - half, size.height)
                lineTo(x, 0f)
                lineTo(x + half, size.height)
            } else {
                moveTo(x - half, 0f)
                lineTo(x, size.height)
                lineTo(x + half, 0f)
            }
        }
        drawPath(path, Color.White)
    }
}

/**
 * Moves the cutout onto [rect] padded by 5dp, with a pill-shaped radius.
 * [snap] jumps straight there; otherwise all five values animate together
 * with [morph].
 */
private suspend fun placeHole(
    density: Density,
    holeLeft: Animatable<Float, AnimationVector1D>,
    holeTop: Animatable<Float, AnimationVector1D>,
    holeWidth: Animatable<Float, AnimationVector1D>,
    holeHeight: Animatable<Float, AnimationVector1D>,
    holeRadius: Animatable<Float, AnimationVector1D>,
    morph: TweenSpec<Float>,
    rect: Rect,
    snap: Boolean,
) {
    val padPx = with(density) { 5.dp.toPx() }
    val targetLeft = rect.left - padPx
    val targetTop = rect.top - padPx
    val targetWidth = rect.width + padPx * 2
    val targetHeight = rect.height + padPx * 2
    // Half the padded height gives fully rounded ends. A 40px-tall target with 15px padding
    // becomes 70px tall with a radius of 35.
    val targetRadius = targetHeight / 2f

    // Used only for the first placement, where there is no previous hole to animate from.
    if (snap) {
        holeLeft.snapTo(targetLeft)
        holeTop.snapTo(targetTop)
        holeWidth.snapTo(targetWidth)
        holeHeight.snapTo(targetHeight)
        holeRadius.snapTo(targetRadius)
        return
    }

    // Returns only after all five animations end. Cancelling the caller cancels all five, and a
    // newer animateTo on the same Animatable stops the earlier one.
    coroutineScope {
        launch { holeLeft.animateTo(targetLeft, morph) }
        launch { holeTop.animateTo(targetTop, morph) }
        launch { holeWidth.animateTo(targetWidth, morph) }
        launch { holeHeight.animateTo(targetHeight, morph) }
        launch { holeRadius.animateTo(targetRadius, morph) }
    }
}

/** The Activity behind a context, unwrapping ContextWrappers; null when there is none. */
internal tailrec fun android.content.Context.findActivity(): android.app.Activity? = when (this) {
    is android.app.Activity -> this
    is android.content.ContextWrapper -> baseContext.findActivity()
    else -> null
}
