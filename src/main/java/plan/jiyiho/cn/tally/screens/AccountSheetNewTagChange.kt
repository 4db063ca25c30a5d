/*
 * Stores each new tag name value and clears its error, so an old message does not outlive the
 * edit.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class AccountSheetNewTagChange(
    private val newTagName: MutableState<String>,
    private val newTagError: MutableState<String?>,
) : Function1<String, Unit> {
    override fun invoke(
        it: String,
    ) {
        newTagName.value = it
        newTagError.value = null
    }
}
