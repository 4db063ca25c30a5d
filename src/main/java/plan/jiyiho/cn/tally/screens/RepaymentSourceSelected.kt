/*
 * Sets the source id to the repayment source account at a picked index, or to null when the index
 * is out of range.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Account

internal class RepaymentSourceSelected(
    private val repaymentSources: List<Account>,
    private val fromId: MutableState<String?>,
) : (Int) -> Unit { override operator fun invoke(i: Int) { fromId.value = repaymentSources.getOrNull(i)?.id } }
