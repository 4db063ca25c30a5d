/*
 * Draws a bottom bar made of a rounded dock of evenly weighted tabs, with a sliding capsule behind
 * the selected or previewed tab, and a FAB pushed to the right. Each tab reports its layout into
 * the lefts and widths state maps. The pointer handler hit-tests against those maps, and the
 * capsule animates toward the recorded left and width of the preview index. Pressing a tab
 * previews it; a horizontal drag that starts on the current tab and passes touch slop makes the
 * capsule follow the finger, take the width of the tab under its centre and tick haptically. On
 * release the capsule settles with the fling velocity and onSelect fires if the tab changed. With
 * a glass chrome backdrop, dock and capsule use backdrop lens effects and a press light; otherwise
 * they use a plain shadow, fill and border.
 */
package plan.jiyiho.cn.tally.ui

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.Shadow
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Layout
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Tally 底栏 —— 左侧玻璃 Dock（可点选、可拖动的胶囊指示器）+ 右侧 FAB。
 */
@Composable
fun Dock(
    tabs: List<Pair<String, String>>,
    current: Int,
    onSelect: (Int) -> Unit,
    onFab: () -> Unit,
    modifier: Modifier = Modifier,
    aiFabMode: () -> AiMode? = { AiMode.VOICE },
) {
    val scheme = s
    // The draw lambdas read colours through this updated state, so they always paint the latest
    // scheme's glass and surface colours.
    val schemeState = rememberUpdatedState(scheme)
    val reducedMotion = rememberReducedMotion()
    val density = LocalDensity.current
    // Tab lefts and widths in Dp, keyed by tab index, are handed to each tab's TabLayoutTracker
    // and read by the hit test and the capsule. While a tab has no entry it is skipped by the hit
    // test, and the capsule stays hidden if that tab is previewed.
    val lefts = remember { mutableStateMapOf<Int, Dp>() }
    val widths = remember { mutableStateMapOf<Int, Dp>() }
    // The Dp and Float specs share duration and easing so the capsule's width and left move in
    // step; with reduced motion both have zero duration and changes jump.
    val spec = tween<Dp>(durationMillis = if (reducedMotion) 0 else 420, easing = Ease.springMorph)
    val specPx = tween<Float>(durationMillis = if (reducedMotion) 0 else 420, easing = Ease.springMorph)
    // Resting capsule left in px, used whenever no drag is active; during a drag the offset reads
    // dragLeft instead.
    val thumbLeft = remember { Animatable(0f) }
    var dragging by remember { mutableStateOf(false) }
    var dragIndex by remember { mutableIntStateOf(current) }
    var dragLeft by remember { mutableFloatStateOf(0f) }
    // dragRaw is the unclamped left summed from finger deltas, and dragLeft is that value clamped
    // to the track. With maxLeft 200, a raw 230 shows 200, and moving back 10px (raw 220) still
    // shows 200, so the capsule only leaves the edge once the finger is back in range.
    var dragRaw by remember { mutableFloatStateOf(0f) }
    // Written when a drag ends and zeroed by the settle effect, so the fling applies to one
    // landing only.
    var releaseVelocity by remember { mutableFloatStateOf(0f) }
    // NaN means no light is drawn; it is only ever set when glass chrome exists.
    var lightX by remember { mutableFloatStateOf(Float.NaN) }
    var lightFlow by remember { mutableFloatStateOf(0f) }
    // -1 means no tab is pressed.
    var pressedIndex by remember { mutableIntStateOf(-1) }
    var dragWidth by remember { mutableStateOf(0.dp) }
    var held by remember { mutableStateOf(false) }
    val jelly = remember { CapsuleJelly() }
    val lightAlpha by animateFloatAsState(
        if (held) 1f else 0f,
        tween(durationMillis = if (reducedMotion) 0 else 180, easing = Ease.outQuart),
        label = "dockLightAlpha",
    )
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val latestOnSelect = rememberUpdatedState(onSelect)

    // 拖动中跟手；按住时预览按下的 tab；否则为当前 tab
    val previewIndex = if (dragging) {
        dragIndex
    } else if (pressedIndex >= 0) {
        pressedIndex
    } else {
        current
    }
    // While dragging, the target is dragWidth, which jumps to each hit tab's width, so the spec
    // morphs the capsule between tab sizes.
    val thumbW by animateDpAsState(
        if (dragging) dragWidth else widths[previewIndex] ?: 0.dp,
        spec,
    )
    // Rises to 1 while held. The capsule's lens height, highlight and surface alpha all scale by
    // (1 - pressClear), so a held capsule turns fully clear.
    val pressClear by animateFloatAsState(
        if (held) 1f else 0f,
        tween(durationMillis = if (reducedMotion) 0 else 180, easing = Ease.outQuart),
        label = "capsulePressClear",
    )

    // 非拖动时把胶囊带着松手速度落到目标 tab
    LaunchedEffect(previewIndex, lefts[previewIndex], widths[previewIndex], dragging) {
        if (!dragging) {
            val target = with(density) { (lefts[previewIndex] ?: 0.dp).toPx() }
            val velocity = releaseVelocity
            releaseVelocity = 0f
            settleThumb(thumbLeft, target, specPx, velocity)
        }
    }
    // 拖动期间逐帧推进果冻形变
    LaunchedEffect(dragging) {
        // withFrameNanos suspends until the next frame, so jelly.settle runs once per frame until
        // dragging turns false.
        while (dragging) {
            withFrameNanos { }
            jelly.settle()
        }
    }
    LaunchedEffect(held, dragging) {
        // Recovery is launched only once the finger is up and no drag remains.
        if (!held && !dragging) {
            jelly.recover(scope)
        }
    }

    val dockFill = SolidColor(scheme.glass.copy(alpha = 1f))
    val glassChrome = LocalGlassChrome.current
    val dockShape = RoundedCornerShape(50)
    val capsuleShape = RoundedCornerShape(50)
    // A light ink colour (luminance above 0.5) is taken as a dark theme and picks the darker
    // capsule shadow.
    val dark = scheme.ink.luminance() > 0.5f
    val dockRadius = Layout.dockHeight / 2f
    // The pill is 10dp shorter than a tab so it sits inside the tab's height.
    val pillHeight = Layout.tabMinHeight - 10.dp
    val capsuleRadius = pillHeight / 2f
    var dockPressed by remember { mutableStateOf(false) }
    // The press squash uses an underdamped spring, so it overshoots slightly; reduced motion keeps
    // the scale at 1.
    val dockScale by animateFloatAsState(
        if (dockPressed && !reducedMotion) 0.975f else 1f,
        spring(dampingRatio = 0.5f, stiffness = 900f),
        label = "dockPress",
    )

    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(
                start = Layout.dockSideMargin,
                end = Layout.dockSideMargin,
                bottom = Layout.dockBottomMargin,
            ),
    ) {
        // Leaves room for the FAB and gap, capped at dockMaxWidth. With maxWidth 400dp, a 56dp FAB
        // and a 12dp gap, the dock gets min(dockMaxWidth, 332dp).
        val dockWidth = minOf(Layout.dockMaxWidth, maxWidth - Layout.fab - Layout.dockGap)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .width(dockWidth)
                    .height(Layout.dockHeight)
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets the squash start even when the inner
                            // tab handler consumes the down. This handler consumes nothing itself.
                            awaitFirstDown(requireUnconsumed = false)
                            dockPressed = true
                            // Returns on lift or cancellation, and either way the flag is cleared.
                            waitForUpOrCancellation()
                            dockPressed = false
                        }
                    }
                    .graphicsLayer {
                        scaleX = dockScale
                        scaleY = dockScale
                    },
            ) {
                Box(
                    Modifier.matchParentSize().then(
                        if (glassChrome != null) {
                            Modifier.drawBackdrop(
                                backdrop = glassChrome.backdrop,
                                shape = { dockShape },
                                effects = {
                                    vibrancy()
                                    lens(dockRadius.toPx() / 2f, dockRadius.toPx())
                                },
                                highlight = { Highlight.Default },
                                shadow = { Shadow(color = scheme.tabShadow) },
                                onDrawSurface = {
                                    drawRect(schemeState.value.glass)
                                    if (!lightX.isNaN() && lightAlpha > 0f) {
                                        val center = Offset(lightX, size.height / 2f)
                                        drawCircle(
                                            Brush.radialGradient(
                                                listOf(Color.White.copy(alpha = 0.18f * lightAlpha), Color.Transparent),
                                                center,
                                                size.height,
                                            ),
                                            size.height,
                                            center,
                                        )
                                    }
                                },
                            )
                        } else {
                            Modifier
                                .shadow(8.dp, dockShape, ambientColor = scheme.tabShadow, spotColor = scheme.tabShadow)
                                .background(dockFill, dockShape)
                                .border(1.dp, SolidColor(scheme.glassBorder), dockShape)
                        },
                    ),
                )
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = Layout.tabbarPadding)
                        .pointerInput(tabs.size, current, glassChrome != null, dockWidth) {
                            // 用已测量的 lefts/widths 命中 tab
                            fun indexAt(x: Float): Int {
                                val xDp = with(density) { x.toDp() }
                                for (index in tabs.indices) {
                                    val left = lefts[index] ?: continue
                                    val width = widths[index] ?: continue
                                    if (xDp >= left && xDp < left + width) return index
                                }
                                return -1
                            }
                            awaitEachGesture {
                                val down = awaitFirstDown(requireUnconsumed = false)
                                // downIndex may be -1 when the press lands between tabs.
                                val downIndex = indexAt(down.position.x)
                                held = true
                                pressedIndex = downIndex
                                if (glassChrome != null) lightX = down.position.x
                                // Reset so the capsule light starts exactly under the finger.
                                lightFlow = 0f
                                val tracker = VelocityTracker()
                                tracker.addPosition(down.uptimeMillis, down.position)
                                var travel = 0f
                                // Follows only the first pointer, and ends when that pointer is
                                // lifted or missing from the event.
                                while (true) {
                                    val event = awaitPointerEvent()
                                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                    if (!change.pressed) break
                                    tracker.addPosition(change.uptimeMillis, change.position)
                                    val dx = change.positionChange().x
                                    // 只有从当前胶囊上起手才进入拖动
                                    if (!dragging) {
                                        travel += dx
                                        if (abs(travel) > viewConfiguration.touchSlop && downIndex == current) {
                                            dragIndex = current
                                            dragWidth = widths[current] ?: 0.dp
                                            dragRaw = thumbLeft.value
                                            dragLeft = thumbLeft.value
                                            dragging = true
                                        }
                                    }
                                    if (dragging) {
                                        dragRaw += dx
                                        // The track is the dock width minus both paddings minus
                                        // the capsule width, floored at 0. For example, 300dp -
                                        // 2×8dp - 80dp = 204dp, converted to px.
                                        val maxLeft = with(density) {
                                            (dockWidth - Layout.tabbarPadding * 2 - dragWidth).toPx()
                                        }.coerceAtLeast(0f)
                                        dragLeft = dragRaw.coerceIn(0f, maxLeft)
                                        lightFlow = dx
                                        if (glassChrome != null) lightX = change.position.x
                                        // The hit test runs at the capsule's centre, so the tab
                                        // switches when the centre crosses a tab border.
                                        val hit = indexAt(dragLeft + with(density) { dragWidth.toPx() } / 2f)
                                        if (hit >= 0 && hit != dragIndex) {
                                            dragIndex = hit
                                            dragWidth = widths[hit] ?: dragWidth
                                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                        }
                                        // Consumption happens only in drag mode, so a plain tap
                                        // still reaches the tab's pressable.
                                        change.consume()
                                    }
                                }
                                held = false
                                pressedIndex = -1
                                lightFlow = 0f
                                if (dragging) {
                                    // Order matters here. thumbLeft snaps to the drag position
                                    // before dragging is cleared, so the offset never shows a
                                    // stale thumbLeft for a frame. Clearing dragging reruns the
                                    // settle effect, which flings from there to dragIndex's left
                                    // using releaseVelocity.
                                    releaseVelocity = tracker.calculateVelocity().x
                                    val target = dragIndex
                                    val left = dragLeft
                                    scope.launch {
                                        thumbLeft.snapTo(left)
                                        dragging = false
                                    }
                                    // Only a drag selects here; taps select through each tab's
                                    // pressable.
                                    if (target != current) latestOnSelect.value(target)
                                }
                            }
                        },
                ) {
                    // The capsule is drawn only after the preview tab's width has been measured.
                    if ((widths[previewIndex] ?: 0.dp) > 0.dp) {
                        Box(
                            Modifier
                                .align(Alignment.CenterStart)
                                .offset {
                                    IntOffset((if (dragging) dragLeft else thumbLeft.value).roundToInt(), 0)
                                }
                                .width(thumbW)
                                .height(pillHeight)
                                .then(
                                    if (glassChrome != null) {
                                        Modifier.drawBackdrop(
                                            backdrop = glassChrome.backdrop,
                                            shape = { capsuleShape },
                                            effects = {
                                                vibrancy()
                                                lens(pillHeight.toPx() / 4f * (1f - pressClear), capsuleRadius.toPx())
                                            },
                                            highlight = { if (pressClear < 1f) Highlight.Default else null },
                                            shadow = {
                                                Shadow(
                                                    color = if (held) {
                                                        Color.Transparent
                                                    } else if (dark) {
                                                        Color.Black.copy(alpha = 0.3f)
                                                    } else {
                                                        scheme.tabShadow
                                                    },
                                                )
                                            },
                                            layerBlock = {
                                                capsuleDeformLayer(jelly)
                                            },
                                            onDrawSurface = {
                                                val surface = schemeState.value.surface
                                                drawRect(
                                                    surface.copy(
                                                        alpha = surface.alpha * (if (held) 0.5f else 0.8f) * (1f - pressClear),
                                                    ),
                                                )
                                                if (!lightX.isNaN()) {
                                                    val left = if (dragging) dragLeft else thumbLeft.value
                                                    // Converts the finger x into capsule-local space and
                                                    // pushes it ahead by the last frame's delta.
                                                    val center = Offset(lightX - left + lightFlow, size.height / 2f)
                                                    drawCircle(
                                                        Brush.radialGradient(
                                                            listOf(Color.White.copy(alpha = 0.3f), Color.Transparent),
                                                            center,
                                                            size.height,
                                                        ),
                                                        size.height,
                                                        center,
                                                    )
                                                }
                                            },
                                        )
                                    } else {
                                        Modifier
                                            .capsuleDeform(jelly)
                                            .shadow(7.dp, capsuleShape, ambientColor = scheme.tabShadow, spotColor = scheme.tabShadow)
                                            .clip(capsuleShape)
                                            .background(scheme.surface)
                                    },
                                ),
                        )
                    }
                    Row(Modifier.fillMaxWidth()) {
                        val inactive = if (glassChrome != null) scheme.ink.copy(alpha = 0.74f) else scheme.inkTertiary
                        tabs.forEachIndexed { index, (label, icon) ->
                            val selected = index == previewIndex
                            Column(
                                Modifier
                                    .weight(1f)
                                    .onGloballyPositioned(TabLayoutTracker(density, lefts, index, widths, icon))
                                    .height(Layout.tabMinHeight)
                                    .tickOnPress(index != current)
                                    .pressable({ onSelect(index) }),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                TallyIcon(icon, if (selected) scheme.violet else inactive, size = 22.dp)
                                Spacer(Modifier.height(Layout.tabIconLabelGap))
                                NavLabel(label, if (selected) scheme.violet else inactive, Type.xs)
                            }
                        }
                    }
                }
            }
            // Absorbs the leftover width so the FAB sits at the end.
            Spacer(Modifier.weight(1f))
            Fab(onFab, aiFabMode = aiFabMode)
        }
    }
}
