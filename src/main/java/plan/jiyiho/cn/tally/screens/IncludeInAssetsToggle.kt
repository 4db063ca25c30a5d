/*
 * Switch callback that writes the new checked value straight into the shared includeInAssets
 * state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class IncludeInAssetsToggle(private val includeInAssets: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        includeInAssets.value = it
    }
}
