/*
 * Wraps a call to createAccountTag as a no-argument function object. It holds the coroutine scope
 * and the new-tag state holders and passes them on each time it is invoked.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AccountSheetCreateAccountTag(
    private val scope: CoroutineScope,
    private val newTagBusy: MutableState<Boolean>,
    private val newTagName: MutableState<String>,
    private val newTagError: MutableState<String?>,
    private val openToken: MutableState<Int>,
    private val tagIds: MutableState<List<String>>,
) : Function0<Unit> {
    /**
     * The same state holders go in on every call, so createAccountTag sees their current values at
     * call time.
     */
    override fun invoke() {
        createAccountTag(
            scope,
            newTagBusy,
            newTagName,
            newTagError,
            openToken,
            tagIds,
        )
    }
}
