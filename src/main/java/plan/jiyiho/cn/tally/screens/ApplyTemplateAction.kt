package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav

/** Applies a picked template from the sheet, ignoring taps while a previous apply is still running. */
internal class ApplyTemplateAction(
    private val scope: CoroutineScope,
    private val nav: Nav,
    private val busy: MutableState<Boolean>,
    private val picked: CategoryTemplate,
    private val onApplied: () -> Unit,
) : (() -> Unit) {
    override fun invoke() {
        if (busy.value) return
        // Set before launch, so a tap arriving before the coroutine starts is rejected.
        busy.value = true
        scope.launch {
            val applied = applyTemplate(nav, picked.id)
            // Cleared on failure too, allowing a retry.
            busy.value = false
            if (applied) onApplied()
        }
    }
}
