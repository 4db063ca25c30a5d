/*
 * Stores fee text exactly as typed, with no filtering, and sets generationTouched on each change.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class FeeRawChange(private val feeRaw: MutableState<String>, private val generationTouched: MutableState<Boolean>) : (String) -> Unit {
    override fun invoke(v: String) {
        feeRaw.value = v
        generationTouched.value = true
    }
}
