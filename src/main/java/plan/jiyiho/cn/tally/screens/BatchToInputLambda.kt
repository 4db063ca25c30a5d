/*
 * Keeps the batch end-period field to digits only.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

private class BatchToInputLambda(
    private val batchToRaw: MutableState<String>,
) : (String) -> Unit {
        override fun invoke(it: String) {
            // Drops non-digits, then keeps the first three, so "1a2345" becomes "123".
            batchToRaw.value = it.filter(Char::isDigit).take(3)
        }
    }
