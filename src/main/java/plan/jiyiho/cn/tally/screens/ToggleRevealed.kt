package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

/**
 * Returns a callback; each call flips the current value, so two calls restore it.
 */
fun toggleRevealed(revealed: MutableState<Boolean>): () -> Unit = {
    revealed.value = !revealed.value
}
