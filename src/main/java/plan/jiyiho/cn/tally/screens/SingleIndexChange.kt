/*
 * Stores typed index text as at most three digits, so "1a2b34" becomes "123".
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class SingleIndexChange(private val singleIndexRaw: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        singleIndexRaw.value = v.filter { it.isDigit() }.take(3)
    }
}
