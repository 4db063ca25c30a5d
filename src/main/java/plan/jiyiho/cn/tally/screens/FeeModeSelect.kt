/*
 * Turns a selected index into a fee mode string, where 0 gives "none", 1 gives "total" and 2 gives
 * "rate", then sets generationTouched.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class FeeModeSelect(private val feeMode: MutableState<String>, private val generationTouched: MutableState<Boolean>) : (Int) -> Unit {
    override fun invoke(i: Int) {
        feeMode.value = listOf("none", "total", "rate").get(i)
        generationTouched.value = true
    }
}
