/*
 * Reduces typed count text to its first three digits, so "12x34" becomes "123", and sets
 * generationTouched on every edit.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class CountTextChange(private val countRaw: MutableState<String>, private val generationTouched: MutableState<Boolean>) : (String) -> Unit {
    override fun invoke(v: String) {
        countRaw.value = v.filter { it.isDigit() }.take(3)
        generationTouched.value = true
    }
}
