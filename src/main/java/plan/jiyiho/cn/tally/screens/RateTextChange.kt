/*
 * Keeps only digits and dots, then the first six characters, so "12.3456%" becomes "12.345". It
 * also sets generationTouched.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class RateTextChange(private val rateRaw: MutableState<String>, private val generationTouched: MutableState<Boolean>) : (String) -> Unit {
    override fun invoke(v: String) {
        rateRaw.value = v.filter { it.isDigit() || it == '.' }.take(6)
        generationTouched.value = true
    }
}
