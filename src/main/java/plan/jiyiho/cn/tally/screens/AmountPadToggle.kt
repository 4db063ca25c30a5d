/*
 * Returns a callback that flips the amount pad's open flag on each call.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal fun amountPadToggle(amountPadOpen: MutableState<Boolean>): () -> Unit =
    { amountPadOpen.value = !amountPadOpen.value }
