/*
 * Applies a chosen merchant suggestion. It sets the name and hides the hints.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

private class MerchantSuggested(
    private val merchantState: MutableState<String>,
    private val merchantHintsDismissedState: MutableState<Boolean>,
    private val errorsState: MutableState<Map<String, String>>,
) : (String) -> Unit {

    override fun invoke(name: String) {
        merchantState.value = name
        merchantHintsDismissedState.value = true
        // Removing the key makes a new map, which updates the state. Errors for other fields stay.
        errorsState.value = errorsState.value - "merchant"
    }
}
