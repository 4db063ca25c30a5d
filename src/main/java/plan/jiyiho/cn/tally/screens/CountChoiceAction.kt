/*
 * Handles picking a preset count by writing the number as text into countRaw and setting
 * generationTouched, so a picked value looks the same as a typed one.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class CountChoiceAction(private val choice: Int, private val countRaw: MutableState<String>, private val generationTouched: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        countRaw.value = choice.toString()
        generationTouched.value = true
    }
}
