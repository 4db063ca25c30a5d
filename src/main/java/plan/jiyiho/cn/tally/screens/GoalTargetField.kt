package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.ui.AmountInput

/** 目标金额输入。私有捕获 targetRaw + currency 的无参 @Composable lambda。 */
internal class GoalTargetField(
    private val targetRaw: MutableState<String>,
    private val currency: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Target stays raw text in targetRaw; autoFocus is off, so opening the
        // form does not focus this field.
        AmountInput(targetRaw.value, { targetRaw.value = it }, currency = currency,
            autoFocus = false)
    }
}
