/*
 * Stores each checkbox change in importAck, which ImportConfirm requires before restoring.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

// -------- 三、导入确认 --------
class ImportAckChanged(private val importAck: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { importAck.value = it }
}
