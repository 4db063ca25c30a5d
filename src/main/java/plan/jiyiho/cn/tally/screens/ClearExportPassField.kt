/*
 * Renders a masked text input for the pre-clear export passphrase; the placeholder mentions eight
 * characters, but length is not checked here.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import plan.jiyiho.cn.tally.ui.Input

/** 清空前导出时的口令输入框。 */
@Composable
internal fun ClearExportPassField(clearExportPassState: MutableState<String>) {
    var clearExportPass by clearExportPassState
    Input(clearExportPass, { clearExportPass = it }, placeholder = "至少 8 位", password = true)
}
