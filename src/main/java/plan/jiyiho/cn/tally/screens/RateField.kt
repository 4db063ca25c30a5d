/*
 * Draws the rate input with a decimal keyboard, a percent suffix and a sample placeholder. It
 * shows rateRaw and sends edits to RateTextChange, which filters the text and sets
 * generationTouched.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import plan.jiyiho.cn.tally.ui.Input

internal class RateField(private val rateRaw: MutableState<String>, private val generationTouched: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Input(
            value = rateRaw.value,
            onValueChange = remember { RateTextChange(rateRaw, generationTouched) },
            placeholder = "如 0.6",
            keyboardType = KeyboardType.Decimal,
            suffix = "%",
        )
    }
}
