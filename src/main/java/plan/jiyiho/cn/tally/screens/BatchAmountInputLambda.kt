/*
 * Keeps the batch amount field limited to number-like text.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

private class BatchAmountInputLambda(
    private val batchAmountRaw: MutableState<String>,
) : (String) -> Unit {
        override fun invoke(it: String) {
            // Keeps digits and every dot, so "a5.0" becomes "5.0" and "1.2.3" stays "1.2.3".
            batchAmountRaw.value = it.filter { char -> char.isDigit() || char == '.' }
        }
    }
