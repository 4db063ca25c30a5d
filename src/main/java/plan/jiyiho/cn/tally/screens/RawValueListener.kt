/*
 * Returns a setter callback that replaces raw's value with its argument.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal fun rawValueListener(raw: MutableState<String>): (String) -> Unit =
    { raw.value = it }
