package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import plan.jiyiho.cn.tally.ui.Input

private class BindDraftField(private val bindDraft: MutableState<String>) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val value = bindDraft.value
        // Monospace, auto-capitalised input. It always shows the draft state, and each edit writes
        // the whole new text back to that state.
        Input(
            value = value,
            onValueChange = { bindDraft.value = it },
            placeholder = "如 ABCJH-KMNPQ-RSTUV-WXYZ23",
            monospace = true,
            autoCapitalize = true,
        )
    }
}
