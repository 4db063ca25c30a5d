/*
 * Sets the destination id to the active account at a picked index, or to null when the index is
 * out of range.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Account

internal class ActiveToSelected(
    private val activeAccounts: List<Account>,
    private val toId: MutableState<String?>,
) : (Int) -> Unit { override operator fun invoke(i: Int) { toId.value = activeAccounts.getOrNull(i)?.id } }
