/*
 * Writes a preset rate string into rateRaw as it is, skipping RateTextChange's filtering, and sets
 * generationTouched.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class RateChoiceAction(private val rate: String, private val rateRaw: MutableState<String>, private val generationTouched: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        rateRaw.value = rate
        generationTouched.value = true
    }
}
