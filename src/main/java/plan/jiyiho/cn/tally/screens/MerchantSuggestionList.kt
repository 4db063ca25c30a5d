/*
 * Shows merchant-name suggestions in a popup just above a text field and holds small formatting
 * helpers. AboveAnchorPositionProvider places the popup from the anchor's pixel rectangle and a 6
 * dp gap. The list takes the anchor's width and reports each tap through onPick. Closing is left
 * to the caller, which decides through onDismiss and the list it passes. selectedHint, toColor and
 * iconName are plain functions: an account label lookup, a hex colour parse with fallback, and a
 * character swap in an id.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.AccountType
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

// Non-focusable popup listing merchant names just above the anchor field.
@Composable
internal fun MerchantSuggestionList(
    anchor: IntRect,
    hints: List<String>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scheme = s
    // Density is used twice: once outside the popup for the gap in pixels and once inside it to
    // turn the anchor's pixel width back into dp.
    val density = LocalDensity.current
    // Converted to pixels because the position provider places the popup in pixel coordinates.
    val gapPx = with(density) { 6.dp.roundToPx() }
    // Focus stays with the anchor field so typing continues while the list shows. Back press and
    // outside taps do not close it, so the caller decides when to hide it.
    Popup(
        popupPositionProvider = AboveAnchorPositionProvider(anchor, gapPx),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = false, dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        // Matches the anchor's pixel width, converted to dp, so the list lines up with the field.
        val widthDp = with(density) { anchor.width.toDp() }
        // clip comes before background so the surface colour stays inside the rounded corners, and
        // the border uses the same shape so the outline follows those corners.
        Column(
            Modifier
                .width(widthDp)
                .clip(RoundedCornerShape(Radius.tab))
                .background(scheme.surface)
                .border(1.dp, scheme.border, RoundedCornerShape(Radius.tab)),
        ) {
            // Dividers go only between rows. An empty list draws an empty box.
            hints.forEachIndexed { i, name ->
                if (i > 0) Rule()
                // pressable is applied before padding, so the whole padded row takes the tap and
                // not just the text.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .pressable({ onPick(name) })
                        .padding(horizontal = Space.s3, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One line with an ellipsis keeps every row the same height, so a long
                    // merchant name ends in "…" instead of wrapping. weight(1f) lets the text take
                    // the rest of the row.
                    Text(
                        text = name,
                        color = scheme.ink,
                        fontSize = Type.sm,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Yields null for a null id or an id with no matching account.
 */
internal fun selectedHint(accountId: String?, accounts: List<Account>): String? =
    if (accountId == null) null
    else accounts.find { it.id == accountId }?.let { "${entryAccountTypeLabel(it.type)} · ${it.currency}" }

/**
 * An unknown type key falls back to the raw key.
 */
private fun entryAccountTypeLabel(type: String) =
    AccountType.values().find { it.key == type }?.label ?: type

/**
 * parseColor throws on a malformed or empty string, and runCatching turns that into the fallback
 * colour.
 */
internal fun toColor(hex: String, fallback: Color): Color =
    runCatching {
        // parseColor returns a packed ARGB int, and Color(Int) takes it as is. For example,
        // "#FF0000" gives opaque red.
        Color(android.graphics.Color.parseColor(hex))
    }.getOrDefault(fallback)

/**
 * For example, "food-drink" becomes "food_drink".
 */
internal fun iconName(catId: String) = catId.replace('-', '_')
