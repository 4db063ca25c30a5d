/*
 * Removes everything but digits and dots from the typed amount, with no length cap and no change
 * to generationTouched.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class SingleAmountChange(private val singleAmountRaw: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        singleAmountRaw.value = v.filter { it.isDigit() || it == '.' }
    }
}
