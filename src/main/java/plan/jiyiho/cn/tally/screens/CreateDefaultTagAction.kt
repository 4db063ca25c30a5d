/*
 * Wraps the createDefaultTag call as a no-argument callback, capturing the coroutine scope and the
 * shared states for busy flag, new tag name, error, open token and category draft.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class CreateDefaultTagAction(
    private val scope: CoroutineScope,
    private val newTagBusyDelegate: MutableState<Boolean>,
    private val newTagNameDelegate: MutableState<String>,
    private val newTagErrorDelegate: MutableState<String?>,
    private val openTokenDelegate: MutableState<Int>,
    private val draftDelegate: MutableState<CategoryDraft>,
) : () -> Unit {
    override fun invoke() {
        // Passes every captured value through in constructor order.
        createDefaultTag(
            scope,
            newTagBusyDelegate,
            newTagNameDelegate,
            newTagErrorDelegate,
            openTokenDelegate,
            draftDelegate,
        )
    }
}
