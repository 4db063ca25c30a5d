/*
 * Renders a monospace, auto-capitalizing input tied to the caller's bindDraft state, which
 * BindSubmit later reads as the code to bind.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.ui.Input

@Composable
internal fun BindDraftField(bindDraft: MutableState<String>) {
    val value = bindDraft.value
    Input(
        value = value,
        onValueChange = { bindDraft.value = it },
        placeholder = "如 ABCJH-KMNPQ-RSTUV-WXYZ23",
        monospace = true,
        autoCapitalize = true,
    )
}
