/*
 * Text-change callback that stores each passphrase edit in importPass.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

// -------- 三、导入确认 --------
class ImportPassChanged(private val importPass: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { importPass.value = it }
}
