/*
 * Callback for edits to the new tag name that stores the text and clears any earlier error.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

private class NewTagNameChange(
    private val newTagNameDelegate: MutableState<String>,
    private val newTagErrorDelegate: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        newTagNameDelegate.value = it
        newTagErrorDelegate.value = null
    }
}
