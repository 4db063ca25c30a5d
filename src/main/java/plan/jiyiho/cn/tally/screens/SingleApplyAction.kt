/*
 * Turns applySingle into a no-argument callback. It passes the captured time, currency and
 * repayment ids with the plan, error, notice, index and amount state holders, in the parameter
 * order applySingle takes.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.InstallmentPlan

internal class SingleApplyAction(
    private val now: Long,
    private val currency: String,
    private val plan: MutableState<InstallmentPlan?>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val singleIndexRaw: MutableState<String>,
    private val repaymentIds: Set<String>,
    private val singleAmountRaw: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        applySingle(now, currency, plan, error, notice, singleIndexRaw, repaymentIds, singleAmountRaw)
    }
}
