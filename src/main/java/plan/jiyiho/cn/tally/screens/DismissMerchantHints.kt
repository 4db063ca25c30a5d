/*
 * Callback that marks merchant hints as dismissed. MerchantChanged sets the same flag back to
 * false.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

private class DismissMerchantHints(
    private val merchantHintsDismissedState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        merchantHintsDismissedState.value = true
    }
}
