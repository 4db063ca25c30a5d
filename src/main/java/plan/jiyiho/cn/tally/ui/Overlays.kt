/*
 * Draws the app's overlay surfaces: a sheet that is bottom-anchored on narrow screens and centered
 * on wide ones, a centered dialog card, and a small floating toast pill. Each is shown and hidden
 * through AnimatedVisibility. Sheet and ToastBar use glassOverlay for a frosted panel when
 * LocalGlassBackdrop provides a LayerBackdrop. Without one, they fall back to a clipped background
 * with a border. The sheet's and dialog's scrims are full-size boxes drawn under the panel: the
 * sheet's scrim swallows taps, while the dialog's scrim dismisses. All three shorten or drop parts
 * of their motion when rememberReducedMotion is true.
 */
package plan.jiyiho.cn.tally.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.drawBackdrop
import kotlin.math.roundToInt
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Layout
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 玻璃面板：有 backdrop 时取其模糊底并绘面板；无则原样返回。 */
fun Modifier.glassOverlay(
    backdrop: LayerBackdrop?,
    scheme: Scheme,
    shape: Shape,
    cornerRadiiDp: FloatArray,
    minDimensionDp: Float,
    minAlpha: Float,
): Modifier {
    // With no backdrop the receiver comes back untouched, so each caller supplies its own clip and
    // background; Sheet and ToastBar do this in their `?:` branch.
    if (backdrop == null) return this
    // Blur strength is tied to the largest corner radius, and there is no highlight or shadow.
    // cornerRadiiDp must hold at least four entries, because the surface step indexes 0..3 and
    // max() needs a non-empty array.
    return drawBackdrop(
        backdrop = backdrop,
        shape = { shape },
        effects = {
            applyGlassEffects(GlassMode.blurDp, cornerRadiiDp.max(), minDimensionDp)
        },
        highlight = { null },
        shadow = { null },
        onDrawSurface = {
            val radiiPx = FloatArray(4) { cornerRadiiDp[it].dp.toPx() }
            // 墨色偏亮即为深色主题
            drawGlassPanel(
                radiiPx, scheme.surface, scheme.ink, GlassMode.surfaceAlpha,
                scheme.ink.luminance() > 0.5f, minAlpha,
            )
        },
    )
}

/** 吞掉遮罩上的点按，不穿透到下层。 */
private fun Modifier.consumeScrimTouches(): Modifier =
    pointerInput(Unit) { detectTapGestures { } }

/** 点遮罩即关闭。 */
private fun Modifier.dismissScrimTouches(onDismiss: () -> Unit): Modifier =
    pointerInput(onDismiss) { detectTapGestures { onDismiss() } }

/** 底部弹层：半透明遮罩 + 底端板身（上缘圆角）；宽屏时居中。 */
@Composable
fun Sheet(
    visible: Boolean,
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    /** 标题尾槽（如"新增"键）。 */
    titleTrailing: (@Composable () -> Unit)? = null,
    /** header 槽：不滚，位于标题与正文之间。 */
    header: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = S
    val reduce = rememberReducedMotion()
    val wide = rememberWideLayout()
    // Reduced motion only shortens the scrim fade-in, from 180 to 60 ms; the fade-out is 180 ms
    // either way.
    val scrimIn = fadeIn(tween(if (reduce) 60 else 180, easing = Ease.outQuart))
    val scrimOut = fadeOut(tween(180, easing = Ease.outQuart))
    // With reduced motion the panel only fades in. Otherwise it slides up from 96% of its own
    // height below its place: a 500 px panel starts 480 px down.
    val sheetIn = if (reduce) {
        fadeIn(tween(180))
    } else {
        // 自屏缘推入
        slideInVertically(tween(240, easing = Ease.outExpo), initialOffsetY = { (it * 0.96f).roundToInt() })
    }
    // The exit always slides, whether or not motion is reduced.
    val sheetOut = slideOutVertically(tween(180, easing = Ease.outQuart), targetOffsetY = { (it * 0.96f).roundToInt() })
    Box(modifier.fillMaxSize()) {
        // The scrim and the panel are sibling AnimatedVisibility blocks keyed on the same flag, so
        // they animate independently. The scrim is declared first so that the panel draws above
        // it.
        AnimatedVisibility(visible, enter = scrimIn, exit = scrimOut) {
            // Taps on this scrim are eaten without dismissing; in this function the sheet closes
            // only through the close button, since no BackHandler is registered here.
            Box(Modifier.fillMaxSize().background(scheme.scrim).consumeScrimTouches())
        }
        AnimatedVisibility(
            visible, modifier = Modifier.align(if (wide) Alignment.Center else Alignment.BottomCenter),
            enter = sheetIn, exit = sheetOut,
        ) {
            // On wide screens the height cap is the smaller of Layout.sheetWideMaxHeight and 86%
            // of screen height; on narrow screens it is 88%. For example, an 800 dp screen gives
            // 704 dp when narrow.
            val maxH = if (wide) minOf(Layout.sheetWideMaxHeight, (LocalConfiguration.current.screenHeightDp * 0.86f).dp)
                       else (LocalConfiguration.current.screenHeightDp * 0.88f).dp
            // A narrow sheet rounds only its top corners, because its bottom edge sits on the
            // screen edge.
            val shape = if (wide) RoundedCornerShape(Radius.xl)
                        else RoundedCornerShape(Radius.xl, Radius.xl, 0.dp, 0.dp)
            val panel = Modifier
                .widthIn(max = Layout.sheetMaxWidth).fillMaxWidth().heightIn(max = maxH)
                .then(
                    LocalGlassBackdrop.current?.let { backdrop ->
                        val corners = if (wide) floatArrayOf(24f, 24f, 24f, 24f) else floatArrayOf(24f, 24f, 0f, 0f)
                        // The glass corners are literal 24 dp values, with 0 at the bottom when
                        // narrow, rather than being read from Radius.xl. The two must stay in step
                        // so the frosted surface matches the clip shape.
                        Modifier.glassOverlay(backdrop, scheme, shape, corners, minDimensionDp = 56f, minAlpha = 0.66f)
                    } ?: Modifier
                        .clip(shape).background(scheme.surface).border(1.dp, scheme.glassBorder)
                )
                .clip(shape).imePadding() // 输入法弹出时上移
            // There is no bottom padding here, because the scrolling body adds its own. The
            // padding sits inside the imePadding, so the whole panel rises when the keyboard
            // opens.
            Column(panel.padding(start = Space.s4, end = Space.s4, top = Space.s4), verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title takes all leftover width, so the trailing slot and the close
                    // button keep their natural size at the row's end.
                    SectionTitle(title, Modifier.weight(1f))
                    if (titleTrailing != null) Box(Modifier.padding(start = Space.s2)) { titleTrailing() }
                    Box(
                        Modifier.size(36.dp).clip(CircleShape).pressable(onDismiss),
                        contentAlignment = Alignment.Center,
                    ) { TallyIcon("close", size = 18.dp, color = scheme.inkSecondary) }
                }
                Spacer(Modifier.height(Space.s4))
                // The header sits outside the scroll column, so it stays fixed. Its children are
                // spaced by s4, and the spacer after it appears only when a header is given.
                header?.let { Column(verticalArrangement = Arrangement.spacedBy(Space.s4)) { it() }; Spacer(Modifier.height(Space.s4)) }
                // 正文可滚；宽屏底部留白更大
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                    .padding(bottom = if (wide) Space.s6 else Space.s5)) { content() }
            }
        }
    }
}

/**
 * 居中对话框：遮罩 + 居中卡片，点遮罩或按返回键关闭。
 * [footer] 槽钉于卡片下缘，不随正文滚动。
 */
@Composable
fun CenterDialog(
    visible: Boolean,
    title: String,
    description: String? = null,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    maxWidth: Dp = 460.dp,
    /** 展开起点（视口像素）；null 取视口中心。 */
    origin: Offset? = null,
    /** 钉于卡片下缘之区：不滚。 */
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = S
    val reduced = rememberReducedMotion()
    // 入场带弹性，退场直接收回
    val reveal = remember { Animatable(if (visible) 1f else 0f) }
    // 卡片实测尺寸
    var cardSize by remember { mutableStateOf(IntSize.Zero) }
    // Keyed on visible, so each toggle cancels any running reveal and starts the opposite one.
    // With reduced motion both tweens last 0 ms and reveal jumps straight to its target.
    LaunchedEffect(visible) {
        if (visible) reveal.animateTo(1f, tween(if (reduced) 0 else 240, easing = Ease.springSnappy))
        else reveal.animateTo(0f, tween(if (reduced) 0 else 180))
    }
    // The system back press dismisses the dialog only while it is visible.
    BackHandler(enabled = visible) { onDismiss() }
    Box(modifier.fillMaxSize()) {
        AnimatedVisibility(visible, enter = fadeIn(tween(180, easing = Ease.outQuart)), exit = fadeOut(tween(180, easing = Ease.outQuart))) {
            // Unlike the sheet's scrim, tapping here calls onDismiss.
            Box(Modifier.fillMaxSize().background(scheme.scrim).dismissScrimTouches(onDismiss))
        }
        // This fade multiplies with the reveal alpha set in graphicsLayer, so the card's opacity
        // is the fade value times t.
        AnimatedVisibility(
            visible, modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(tween(240, easing = Ease.outQuart)), exit = fadeOut(tween(180)),
        ) {
            // Supplies the viewport width and height that the origin offset below is measured
            // against.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val viewW = constraints.maxWidth.toFloat()
                // When the height is unbounded it falls back to 0, so the vertical offset becomes
                // origin.y × (1 − t).
                val viewH = if (constraints.hasBoundedHeight) constraints.maxHeight.toFloat() else 0f
                val shape = RoundedCornerShape(28.dp)
                // The horizontal padding comes after widthIn, so it acts as an outer margin.
                // onSizeChanged records the layout size, which is unaffected by the scale and
                // translation applied later.
                Column(
                    Modifier.align(Alignment.Center).widthIn(max = maxWidth).padding(horizontal = Space.s6)
                        .onSizeChanged { cardSize = it }
                        .graphicsLayer {
                            // reveal is read inside the layer block, so its frames update the
                            // layer without recomposing the card.
                            val t = reveal.value
                            alpha = t
                            // Scale runs from 0.92 at t = 0 to 1 at t = 1; at t = 0.5 it is 0.96.
                            val scale = 0.92f + 0.08f * t
                            scaleX = scale
                            scaleY = scale
                            // 未展开时卡片偏向起点，随 reveal 归中
                            if (origin != null && cardSize.width > 0) {
                                // The offset is the origin's distance from the viewport center,
                                // shrinking to zero as t grows. With viewW = 1080, origin.x = 900
                                // and t = 0.25, translationX = (900 − 540) × 0.75 = 270 px. It is
                                // skipped until the card has been measured once.
                                translationX = (origin.x - viewW / 2f) * (1f - t)
                                translationY = (origin.y - viewH / 2f) * (1f - t)
                            }
                        }
                        .clip(shape).background(scheme.surface).border(1.dp, scheme.glassBorder, shape)
                        // 卡片上的点按不落到遮罩
                        .pointerInput(Unit) { detectTapGestures { } }
                        .padding(vertical = Space.s6),
                ) {
                    // Horizontal padding is applied per row rather than on the card, so every
                    // section repeats s5.
                    Row(Modifier.padding(horizontal = Space.s5), verticalAlignment = Alignment.CenterVertically) {
                        SectionTitle(title, Modifier.weight(1f))
                        Box(
                            Modifier.size(36.dp).clip(CircleShape).pressable(onDismiss),
                            contentAlignment = Alignment.Center,
                        ) { TallyIcon("close", size = 18.dp, color = scheme.inkSecondary) }
                    }
                    if (description != null) {
                        Spacer(Modifier.height(Space.s1))
                        Text(description, Modifier.padding(horizontal = Space.s5), color = scheme.inkSecondary, fontSize = Type.sm)
                    }
                    Spacer(Modifier.height(Space.s4))
                    // weight(1f, fill = false) lets the body shrink and scroll once the card
                    // reaches its height limit, while the footer stays pinned below. Short content
                    // keeps its own height.
                    Column(
                        Modifier.weight(1f, fill = false)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = Space.s5),
                    ) { content() }
                    // The footer is placed outside the scroll column, so it stays visible when the
                    // body scrolls.
                    if (footer != null) {
                        Spacer(Modifier.height(Space.s4))
                        Box(Modifier.padding(horizontal = Space.s5)) { footer() }
                    }
                }
            }
        }
    }
}

/**
 * 反馈轻条：细长胶囊，自底部浮起；点文字即关闭。
 */
@Composable
fun ToastBar(
    toast: Toast?,
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = S
    val reduce = rememberReducedMotion()
    // The pill shows only while visible is true and a toast is present; if either is false, the
    // exit animation runs.
    val show = visible && toast != null
    // The enter transition adds a slide from half the pill's height below unless motion is
    // reduced. The exit always slides and fades.
    AnimatedVisibility(
        show, modifier = modifier.padding(bottom = Layout.toastBottom + Space.s2),
        enter = fadeIn(tween(240, easing = Ease.outExpo)) +
            if (reduce) EnterTransition.None else slideInVertically(tween(240, easing = Ease.outExpo)) { it / 2 },
        exit = fadeOut(tween(180)) + slideOutVertically(tween(180)) { it / 2 },
    ) {
        if (toast != null) {
            val tone: ToastTone = toast.tone
            // The when is exhaustive over ToastTone: neutral and success share the check icon,
            // while warning and danger share the alert icon.
            val icon = when (tone) {
                ToastTone.NEUTRAL, ToastTone.SUCCESS -> "check"
                ToastTone.WARNING, ToastTone.DANGER -> "alert"
            }
            val ic = when (tone) {
                ToastTone.NEUTRAL -> scheme.inkSecondary
                ToastTone.SUCCESS -> scheme.positive
                ToastTone.WARNING -> scheme.warning
                ToastTone.DANGER -> scheme.expense
            }
            val shape = CircleShape
            // 图标 | 文字 | 操作键，横排且竖向居中；文字占余宽
            androidx.compose.ui.layout.Layout(
                content = {
                    TallyIcon(icon, size = 16.dp, color = ic)
                    Text(
                        toast.text, color = scheme.ink, fontSize = Type.sm,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable(onClick = onDismiss),
                    )
                    if (toast.action != null && toast.actionLabel != null) {
                        // The action label appears only when both action and actionLabel are
                        // non-null. Tapping it runs the action first and then dismisses.
                        Text(toast.actionLabel, color = scheme.violetDeep, fontSize = Type.sm, fontWeight = FontWeight.W600,
                            modifier = Modifier.clip(CircleShape).clickable {
                                toast.action(); onDismiss()
                            }.padding(horizontal = Space.s1, vertical = 2.dp))
                    }
                },
                modifier = Modifier.widthIn(max = 420.dp).then(LocalGlassBackdrop.current?.let { backdrop ->
                    Modifier.glassOverlay(backdrop, scheme, shape, floatArrayOf(499f, 499f, 499f, 499f), minDimensionDp = 40f, minAlpha = 0.72f)
                } ?: Modifier.clip(shape).background(scheme.glass).border(1.dp, scheme.glassBorder, shape)).clip(shape)
                    .padding(start = Space.s3, top = Space.s2 + 2.dp, end = Space.s3, bottom = Space.s2 + 2.dp),
            ) { measurables, constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                // Measurables follow the content order: 0 is the icon, 1 is the text, and 2 is the
                // action when present. The loose constraints drop the minimums, so each child
                // takes its natural size.
                val icPl = measurables[0].measure(loose)
                val actPl = measurables.getOrNull(2)?.measure(loose)
                val actW = actPl?.width ?: 0
                val gap = Space.s2.roundToPx()
                // There is one gap between the icon and the text, plus a second before the action
                // when it exists.
                val gaps = if (actPl != null) gap * 2 else gap
                // The text gets whatever width remains, floored at 1 px. With maxWidth = 1000,
                // icon = 48, action = 120 and gap = 24, that is 1000 − 48 − 120 − 48 = 784 px.
                // Longer text wraps to two lines, then ellipsizes.
                val textPl = measurables[1].measure(
                    loose.copy(maxWidth = maxOf(1, constraints.maxWidth - icPl.width - actW - gaps))
                )
                // The width is the sum of the parts, so the pill hugs its content instead of
                // filling the 420 dp cap.
                val w = icPl.width + textPl.width + actW + gaps
                // The height is the tallest child, and each child is centered in it by (h −
                // childHeight) / 2.
                val h = maxOf(icPl.height, textPl.height, actPl?.height ?: 0)
                layout(w, h) {
                    // x walks left to right, advancing by each placed width plus one gap.
                    var x = 0
                    icPl.place(x, (h - icPl.height) / 2)
                    x += icPl.width + gap
                    textPl.place(x, (h - textPl.height) / 2)
                    if (actPl != null) {
                        x += textPl.width + gap
                        actPl.place(x, (h - actPl.height) / 2)
                    }
                }
            }
        }
    }
}
