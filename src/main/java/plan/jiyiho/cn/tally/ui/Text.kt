/*
 * Wraps BasicText so every string is looked up in I18n before it is shown, and builds the caption,
 * metric and nav-label variants on top of it. Text resolves the language from the app's selected
 * setting and the first configuration locale, caches the translation per text and language, and
 * merges its own arguments over the ambient LocalTextStyle. The variants only fix colour, size,
 * weight and line limits, so they go through the same lookup.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.ui.theme.LocalScheme
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Type

/** The current colour scheme. */
val s: Scheme @Composable get() = LocalScheme.current

/**
 * Plain text of the kit. The source string is the Chinese key and is shown in the active
 * language.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = s.ink,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign = TextAlign.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Only the first locale in the configuration's list is considered.
    val locale = LocalConfiguration.current.locales[0]
    val lang = AppLanguage.resolve(AppLanguage.selected, locale)
    // Keyed on text and language, so a new colour or size reuses the cached translation, while a
    // change of either key translates again.
    val resolved = remember(text, lang) { I18n.translate(text, lang) }
    // Unspecified sizes and a null weight do not override in merge, so the ambient style keeps
    // those. Colour defaults to s.ink and is always specified, so it always overrides.
    val style = LocalTextStyle.current.merge(
        TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            letterSpacing = letterSpacing,
            textAlign = textAlign,
            lineHeight = lineHeight,
        ),
    )
    // Overflow and maxLines go straight to BasicText rather than into the style.
    BasicText(resolved, modifier, style = style, overflow = overflow, maxLines = maxLines)
}

/** Small grey caption above a figure. */
@Composable
fun Caption(text: String, modifier: Modifier = Modifier) {
    // Uses the smallest type size in the tertiary ink, with the defaults for everything else.
    Text(text, modifier, color = s.inkTertiary, fontSize = Type.xs)
}

/** A figure in semibold, sized in sp. */
@Composable
fun Metric(value: String, modifier: Modifier = Modifier, sizeSp: Int = 15, color: Color = s.violetDeep) {
    // One line with an ellipsis keeps a long figure from wrapping. The Int size becomes sp
    // directly, e.g. 15 gives 15.sp.
    Text(value, modifier, color = color, fontSize = sizeSp.sp, fontWeight = FontWeight.W600, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Label under a navigation icon: one line, never wraps. */
@Composable
fun NavLabel(text: String, color: Color, fontSize: TextUnit) {
    // Colour and size come from the caller, so the label can follow the navigation item's own
    // state.
    Text(text, color = color, fontSize = fontSize, fontWeight = FontWeight.W500, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
