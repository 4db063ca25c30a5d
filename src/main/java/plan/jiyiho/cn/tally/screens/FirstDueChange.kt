/*
 * Stores the Long it receives in firstDue and sets generationTouched on every call.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class FirstDueChange(private val firstDue: MutableState<Long>, private val generationTouched: MutableState<Boolean>) : (Long) -> Unit {
    override fun invoke(v: Long) {
        firstDue.value = v
        generationTouched.value = true
    }
}
