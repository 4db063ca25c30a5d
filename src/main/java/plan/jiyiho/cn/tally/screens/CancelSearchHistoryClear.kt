/*
 * Callback that closes the clear-history confirmation by setting the shared flag back to false,
 * leaving the history untouched.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class CancelSearchHistoryClear(
    private val confirmClear: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmClear.value = false
    }
}
