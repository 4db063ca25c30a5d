/*
 * Callback that clears the stored settings search history through SettingsSearchHistory, then
 * hides the confirmation by resetting the shared flag.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.SettingsSearchHistory

internal class ClearSearchHistoryAction(
    private val context: Context,
    private val confirmClear: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        SettingsSearchHistory.clear(context)
        confirmClear.value = false
    }
}
