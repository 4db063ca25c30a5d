/*
 * Wraps the batch-apply step as a no-argument callback that hands its captured clock value,
 * currency, screen state holders, repayment ids and raw inputs to applyBatch.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.core.InstallmentPlan

internal class ApplyBatchAction(
    private val now: Long,
    private val currency: String,
    private val plan: MutableState<InstallmentPlan?>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val batchFromRaw: MutableState<String>,
    private val batchToRaw: MutableState<String>,
    private val repaymentIds: Set<String>,
    private val batchAmountRaw: MutableState<String>,
) : () -> Unit {
        /**
         * The MutableState holders themselves are passed, not their values, so applyBatch gets the
         * live holders; now and repaymentIds stay as captured when built.
         */
        override fun invoke() {
            applyBatch(
                now,
                currency,
                plan,
                error,
                notice,
                batchFromRaw,
                batchToRaw,
                repaymentIds,
                batchAmountRaw
            )
        }
    }
