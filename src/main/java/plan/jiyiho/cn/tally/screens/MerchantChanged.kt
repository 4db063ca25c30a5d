/*
 * Stores the typed merchant text and clears the dismissed flag, so hints closed earlier can show
 * again.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

private class MerchantChanged(
    private val merchantState: MutableState<String>,
    private val merchantHintsDismissedState: MutableState<Boolean>,
) : (String) -> Unit {

    override fun invoke(it: String) {
        merchantState.value = it
        merchantHintsDismissedState.value = false
    }
}
