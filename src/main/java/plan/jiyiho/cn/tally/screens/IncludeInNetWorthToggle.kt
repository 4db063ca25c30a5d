/*
 * Switch callback that writes the new checked value straight into the shared includeInNetWorth
 * state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class IncludeInNetWorthToggle(private val includeInNetWorth: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        includeInNetWorth.value = it
    }
}
