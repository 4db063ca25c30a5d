/*
 * Callback that removes any installment plan from the entry by setting its state to null.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.InstallmentPlan

private class ClearInstallment(
    private val installmentState: MutableState<InstallmentPlan?>,
) : () -> Unit {
    override fun invoke() {
        installmentState.value = null
    }
}
