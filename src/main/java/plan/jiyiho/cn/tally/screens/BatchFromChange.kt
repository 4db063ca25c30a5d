/*
 * Stores edited text in batchFromRaw as at most three digits, so "a12b345" becomes "123".
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class BatchFromChange(private val batchFromRaw: MutableState<String?>) : (String) -> Unit {
    override fun invoke(v: String) {
        batchFromRaw.value = v.filter { it.isDigit() }.take(3)
    }
}
