/*
 * Fills a composable slot with an amount field that shows calibrateRaw in liveCurrency without
 * taking focus. Each edit goes through a remembered CalibrateRawChange back into calibrateRaw.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import plan.jiyiho.cn.tally.ui.AmountInput

internal class CalibrateAmountContent(
    private val liveCurrency: String,
    private val calibrateRaw: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AmountInput(
            value = calibrateRaw.value,
            onValueChange = remember { CalibrateRawChange(calibrateRaw) },
            currency = liveCurrency,
            autoFocus = false,
        )
    }
}
