package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.ui.theme.Ease
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The "morphing number" effect. When text changes the label confirms as a swap - each position
 * matches its previous counterpart by (char, distance) and SLIDES horizontally to its new spot,
 * new characters fade/rise in, and removed characters are a short fade tail. It never
 * cross-dissolves ("last value vanishes, new value appears elsewhere"). Anchored left: as a value
 * grows ("123" -> "123,456") the original digits hold their x while "," "456" slide in right.
 *
 * Every glyph animates in this SAME structure (even a fresh label), so values stream in smoothly
 * regardless of caller. Labels are fixed English literals resolved into the active language and
 * announced to accessibility; reduced motion degrades to one ellipsized line without animation.
 *
 * Long labels are shrunk to fit the available width, down to [minFontSize].
 */
@Composable
fun MorphText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    minFontSize: TextUnit = 10.sp,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    style: TextStyle = LocalTextStyle.current,
) {
    val locale = LocalConfiguration.current.locales[0]
    val lang = AppLanguage.resolve(AppLanguage.selected, locale)       // language as state -> re-render on change
    val resolved = remember(text, lang) { I18n.translate(text, lang) }  // English key -> active language
    val reduced = rememberReducedMotion()
    val measurer = rememberTextMeasurer(48)                              // one measurer for fitting and glyph metrics
    val density = LocalDensity.current
    val fontScale = density.fontScale
    // Effective per-glyph style: the passed-in style (default = LocalTextStyle) with the explicit
    // color / fontSize / fontWeight / letterSpacing / lineHeight merged on top.
    val mergedStyle = remember(color, fontSize, fontWeight, letterSpacing, lineHeight, style) {
        style.merge(TextStyle(color, fontSize, fontWeight = fontWeight, letterSpacing = letterSpacing, lineHeight = lineHeight))
    }
    // Replaces the per-glyph texts, including exiting ones, with one string, so accessibility
    // reads the whole label once.
    val a11y = Modifier.clearAndSetSemantics { this.text = AnnotatedString(resolved) }

    BoxWithConstraints(modifier) {
        val maxWidth = constraints.maxWidth
        // fontScale is a key because pixel measurements change with it even when the style does
        // not.
        val fitted = remember(resolved, maxWidth, mergedStyle, minFontSize, fontScale, measurer) {
            fitStyle(measurer, resolved, mergedStyle, maxWidth, minFontSize)
        }
        if (reduced || resolved.isEmpty()) {
            BasicText(
                resolved,
                modifier = a11y,
                style = fitted,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        } else {
            val metrics = remember(resolved, fitted, measurer, fontScale) { measureGlyphs(measurer, resolved, fitted) }
            MorphLine(metrics, fitted, a11y)
        }
    }
}

/**
 * Owns the whole line with a normal Compose [Layout]. Removed glyphs stay in the tree for their
 * exit animation; the line takes the width of the new text only, so that cosmetic exit never
 * stretches a Row or pushes neighboring content.
 */
@Composable
private fun MorphLine(metrics: GlyphMetrics, style: TextStyle, modifier: Modifier) {
    val density = LocalDensity.current
    // Converted from sp so the rise follows the user's font scale.
    val riseDpPx = with(density) { 3.sp.toPx() }       // 微幅上浮

    val prevRef = remember { PreviousLayout() }
    // Glyphs are rebuilt only when metrics change, diffed against the last committed layout. The
    // SideEffect runs after composition commits, so the next change compares against what was
    // actually shown.
    val glyphs = remember(metrics) { buildGlyphs(prevRef.value, metrics, riseDpPx) }
    // Must run after buildGlyphs reads prevRef; assigning during composition would make the diff
    // compare the new text with itself.
    SideEffect { prevRef.value = metrics }

    Layout(
        modifier = modifier.clipToBounds(),
        content = {
            glyphs.forEach { glyph ->
                key(glyph.id) {
                    MorphGlyphText(glyph, style)
                }
            }
        },
    ) { measurables, constraints ->
        val placeables = measurables.map { it.measure(Constraints()) }
        // Width comes from the new text only. Exiting glyphs past it are cut off by clipToBounds
        // instead of widening the line.
        val width = min(metrics.width.roundToInt(), constraints.maxWidth)
        val height = placeables.maxOfOrNull { it.height } ?: metrics.height.roundToInt()
        layout(width, height) {
            // placeables[index] lines up with glyphs[index] because content emits the glyphs in
            // list order.
            glyphs.forEachIndexed { index, glyph ->
                placeables[index].place(glyph.targetX.roundToInt(), 0)
            }
        }
    }
}

@Composable
private fun MorphGlyphText(glyph: MorphGlyph, style: TextStyle) {
    // Ids embed the text, so any text change gives every glyph a fresh Animatable starting at 0.
    val progress = remember(glyph.id) { Animatable(0f) }
    LaunchedEffect(glyph.id) {
        if (glyph.delayMillis > 0) delay(glyph.delayMillis)
        // Each glyph animates independently; entering glyphs may start after a short stagger.
        progress.animateTo(1f, tween(260, easing = Ease.outQuart))
    }

    val p = progress.value
    BasicText(
        text = glyph.char,
        modifier = Modifier.graphicsLayer {
            alpha = glyph.startAlpha + (glyph.targetAlpha - glyph.startAlpha) * p
            // At p=0 the glyph draws at startX, and at p=1 at targetX. For startX 40 and targetX
            // 20, translation goes from 20 to 0.
            translationX = (glyph.startX - glyph.targetX) * (1f - p)
            translationY = glyph.startY * (1f - p)
            scaleY = glyph.startScaleY + (1f - glyph.startScaleY) * p
            transformOrigin = TransformOrigin(0.5f, .72f)
        },
        style = style,
        softWrap = false,
        maxLines = 1,
    )
}

private fun buildGlyphs(previous: GlyphMetrics?, next: GlyphMetrics, riseDpPx: Float): List<MorphGlyph> {
    // With no previous layout, every glyph sits at its target x at full opacity with no delay, so
    // nothing visibly moves.
    if (previous == null || previous.chars.isEmpty()) {
        return next.chars.mapIndexed { index, char ->
            MorphGlyph(
                id = "${next.text}#$index",
                char = char,
                startX = next.lefts[index],
                targetX = next.lefts[index],
                startAlpha = 1f,
                targetAlpha = 1f,
                startScaleY = 1f,
                startY = 0f,
                delayMillis = 0L,
            )
        }
    }

    val used = BooleanArray(previous.chars.size)
    val result = ArrayList<MorphGlyph>(next.chars.size + previous.chars.size)
    next.chars.forEachIndexed { index, char ->
        var match = -1
        // Prefer the same character at the same index. Otherwise take the nearest unused equal
        // character; strict < means ties go to the lower previous index. For example, "1,234" to
        // "12,345": '2' at index 1 matches old index 2 at distance 1.
        if (index < previous.chars.size && previous.chars[index] == char && !used[index]) {
            match = index
        } else {
            var best = Int.MAX_VALUE
            previous.chars.indices.forEach { candidate ->
                if (!used[candidate] && previous.chars[candidate] == char) {
                    val distance = if (candidate > index) candidate - index else index - candidate
                    if (distance < best) {
                        best = distance
                        match = candidate
                    }
                }
            }
        }
        if (match >= 0) {
            used[match] = true
            result += MorphGlyph(
                id = "${next.text}#$index",
                char = char,
                startX = previous.lefts[match],
                targetX = next.lefts[index],
                startAlpha = 1f,
                targetAlpha = 1f,
                startScaleY = 1f,
                startY = 0f,
                delayMillis = 0L,
            )
        } else {
            // Unmatched new glyph fades in from 0, rises by riseDpPx and unsquashes from 0.72.
            // Each index waits 12 ms more, capped at 60 ms, so indices 5 and up all wait 60 ms.
            result += MorphGlyph(
                id = "${next.text}#$index",
                char = char,
                startX = next.lefts[index],
                targetX = next.lefts[index],
                startAlpha = 0f,
                targetAlpha = 1f,
                startScaleY = .72f,
                startY = riseDpPx,
                delayMillis = minOf(index * 12L, 60L),
            )
        }
    }
    // Unclaimed old glyphs fade out at their old x. The "~" in their ids keeps them from sharing
    // keys with "#" ids built from the same text.
    previous.chars.forEachIndexed { index, char ->
        if (!used[index]) {
            result += MorphGlyph(
                id = "${previous.text}~$index",
                char = char,
                startX = previous.lefts[index],
                targetX = previous.lefts[index],
                startAlpha = 1f,
                targetAlpha = 0f,
                startScaleY = 1f,
                startY = 0f,
                delayMillis = 0L,
            )
        }
    }
    return result
}

private fun measureGlyphs(measurer: TextMeasurer, text: String, style: TextStyle): GlyphMetrics {
    val chars = text.map { it.toString() }
    val total = measurer.measure(
        text = AnnotatedString(text),
        style = style,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
    )
    val lefts = ArrayList<Float>(chars.size)
    val cumulative = StringBuilder()
    var previousWidth = 0f
    chars.forEach { char ->
        lefts += previousWidth
        cumulative.append(char)
        // Lefts are prefix widths, so spacing between earlier characters is included. For "12",
        // lefts are [0, width of "1"]. This costs one measurement per character.
        previousWidth = measurer.measure(AnnotatedString(cumulative.toString()), style, overflow = TextOverflow.Clip, softWrap = false, maxLines = 1).size.width.toFloat()
    }
    return GlyphMetrics(text, chars, lefts, total.size.width.toFloat(), total.size.height.toFloat())
}

/**
 * Updates that fit keep their material type scale. Labels that do not fit are resized once for the
 * whole line instead of cutting localized semantic text with an ellipsis.
 */
private fun fitStyle(measurer: TextMeasurer, text: String, base: TextStyle, available: Int, minFontSize: TextUnit): TextStyle {
    // An unspecified font size is treated as 15 sp.
    val baseSize = if (base.fontSize == TextUnit.Unspecified) 15f else base.fontSize.value
    // Unbounded width cannot overflow, so no fitting is done.
    if (available == Int.MAX_VALUE || text.isEmpty()) return base
    // Capped at baseSize so the loop can only shrink.
    val minimum = minFontSize.value.coerceAtMost(baseSize)
    var size = baseSize
    // Shrinks in 0.5 sp steps. Once at minimum the loop ends without measuring, so minimum is used
    // even if the text is still too wide. From 20 sp to 10 sp takes at most 20 steps.
    while (size > minimum) {
        val measured = measurer.measure(AnnotatedString(text), base.copy(fontSize = size.sp), overflow = TextOverflow.Clip, softWrap = false, maxLines = 1)
        if (measured.size.width <= available) break
        size = (size - 0.5f).coerceAtLeast(minimum)
    }
    if (size == baseSize) return base
    // Line height scales with the font. At 24 sp, shrinking 20 sp to 15 sp gives 18 sp.
    // Unspecified stays unspecified.
    val lineHeight = if (base.lineHeight == TextUnit.Unspecified) base.lineHeight else (base.lineHeight.value * size / baseSize).sp
    return base.copy(fontSize = size.sp, lineHeight = lineHeight)
}
