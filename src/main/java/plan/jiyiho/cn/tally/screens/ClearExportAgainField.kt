/*
 * Renders a masked text input for repeating the pre-clear export passphrase, storing each edit in
 * caller-owned state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import plan.jiyiho.cn.tally.ui.Input

/** 清空前导出时的口令确认框。 */
@Composable
internal fun ClearExportAgainField(clearExportAgainState: MutableState<String>) {
    // Delegation makes writes here update the shared MutableState.
    var clearExportAgain by clearExportAgainState
    Input(clearExportAgain, { clearExportAgain = it }, placeholder = "确认一遍", password = true)
}
