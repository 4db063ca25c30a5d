/*
 * No-argument callback that flips the pre-clear export panel open or closed, wiping both
 * passphrase entries whenever the flip closes it.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/** 切换清空前导出的口令框；关掉口令框时两次输入的口令立刻清空。 */
internal class ClearExportToggleAction(
    private val clearExportOpenState: MutableState<Boolean>,
    private val clearExportPassState: MutableState<String>,
    private val clearExportAgainState: MutableState<String>,
) : () -> Unit {
    private var clearExportOpen by clearExportOpenState
    private var clearExportPass by clearExportPassState
    private var clearExportAgain by clearExportAgainState

    override fun invoke() {
        clearExportOpen = !clearExportOpen
        // Checked after the flip, so the reset happens only on closing; reopening starts from
        // empty fields.
        if (!clearExportOpen) { clearExportPass = ""; clearExportAgain = "" }
    }
}
