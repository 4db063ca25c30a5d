/*
 * Builds a callback that copies one installment period into the single-period edit fields, so it
 * can be edited from its current values.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.core.InstallmentPeriod
import plan.jiyiho.cn.tally.core.Money

internal class PeriodFillAction(
    private val period: InstallmentPeriod,
    private val singleIndexRaw: MutableState<String>,
    private val singleAmountRaw: MutableState<String>,
) : () -> Unit {
                    override fun invoke() {
                        // The index is written as plain decimal text, and the amount is turned
                        // from minor units into input text by Money.toInputString.
                        singleIndexRaw.value =
                            period.index.toString()
                        singleAmountRaw.value =
                            Money.toInputString(period.amount_minor)
                    }
                }
