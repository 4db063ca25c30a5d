/*
 * Draws the fee amount field in the given currency with clearing turned off. It shows feeRaw and
 * sends edits to FeeRawChange, which writes feeRaw back and sets generationTouched.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import plan.jiyiho.cn.tally.ui.AmountInput

internal class FeeRawField(private val currency: String, private val feeRaw: MutableState<String>, private val generationTouched: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        AmountInput(
            value = feeRaw.value,
            onValueChange = remember { FeeRawChange(feeRaw, generationTouched) },
            currency = currency,
            clearable = false,
        )
    }
}
