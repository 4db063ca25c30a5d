/*
 * Returns a listener that stores each string it receives into newTagName.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal fun newTagNameListener(newTagName: MutableState<String>): (String) -> Unit =
    { newTagName.value = it }
