/*
 * Masked input that keeps the second, confirming entry of the export password in the caller-owned
 * exportAgain state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.ui.Input

@Composable
internal fun ExportAgainField(exportAgain: MutableState<String>) {
    val value = exportAgain.value
    Input(
        value = value,
        onValueChange = { exportAgain.value = it },
        placeholder = "确认一遍",
        password = true,
    )
}
