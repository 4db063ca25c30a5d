package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.roundToIntRect
import plan.jiyiho.cn.tally.ui.Input

/**
 * The merchant Input plus the suggestion list of merchant hints anchored
 * below it.
 *
 *  - The placeholder follows the entry type (transfer, repayment or other).
 *  - Typing clears the `merchantHintsDismissed` flag.
 *  - The suggestion list is only emitted while there are hints, the field
 *    is focused and its measured width is non-zero (it is zero until
 *    onGloballyPositioned has run).
 */
@Composable
internal fun MerchantFieldSection(
    merchantHints: List<String>,
    merchant: MutableState<String>,
    type: MutableState<String>,
    errors: MutableState<Map<String, String>>,
    merchantHintsDismissed: MutableState<Boolean>,
) {
    // Losing focus sets this false, which removes the suggestion list on the next recomposition.
    var merchantFocused by remember { mutableStateOf(false) }
    // Starts as IntRect.Zero, so the width check keeps the list hidden until the first layout pass
    // reports the field's window bounds.
    var merchantAnchorRect by remember { mutableStateOf(IntRect.Zero) }
    Input(
        value = merchant.value,
        onValueChange = { updated ->
            merchant.value = updated
            merchantHintsDismissed.value = false
        },
        placeholder =
            when (type.value) {
                "transfer" -> "\u5982\uff1a\u62db\u884c\u8f6c\u5de5\u884c"
                "repayment" -> "\u5982\uff1a\u62db\u884c\u8fd8\u4fe1\u7528\u5361"
                else -> "\u5982\uff1a\u5168\u5bb6\u4fbf\u5229\u5e97"
            },
        maxLength = 60,
        isError = errors.value["merchant"] != null,
        modifier = Modifier
            .onFocusChanged { merchantFocused = it.isFocused }
            .onGloballyPositioned { merchantAnchorRect = it.boundsInWindow().roundToIntRect() },
    )
    if (merchantHints.isNotEmpty() &&
        merchantFocused &&
        merchantAnchorRect.width > 0
    ) {
        MerchantSuggestionList(
            merchantAnchorRect,
            merchantHints,
            { name ->
                merchant.value = name
                merchantHintsDismissed.value = false
                // A picked hint replaces the text, so any stale merchant error is dropped;
                // removing an absent key leaves the map unchanged.
                errors.value = errors.value - "merchant"
            },
            {
                // Dismissal only sets the flag; the next keystroke in onChange resets it to false.
                merchantHintsDismissed.value = true
            },
        )
    }
}
