/*
 * Masked input storing the export password in exportPass; its placeholder asks for eight or more
 * characters, but no length check happens here.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.ui.Input

@Composable
internal fun ExportPassField(exportPass: MutableState<String>) {
    val value = exportPass.value
    Input(
        value = value,
        onValueChange = { exportPass.value = it },
        placeholder = "至少 8 位",
        password = true,
    )
}
