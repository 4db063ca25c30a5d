/*
 * Returns a listener that writes each string it receives into raw.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal fun padRawListener(raw: MutableState<String>): (String) -> Unit =
    { raw.value = it }
