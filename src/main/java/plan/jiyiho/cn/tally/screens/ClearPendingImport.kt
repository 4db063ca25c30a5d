/*
 * Callback that drops the pending import by setting its state to null.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class ClearPendingImport(private val pendingImport: MutableState<PendingImport?>) : () -> Unit {
    override fun invoke() { pendingImport.value = null }
}
