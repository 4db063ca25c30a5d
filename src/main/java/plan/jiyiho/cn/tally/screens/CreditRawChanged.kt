/*
 * Change handler that copies each new text value into the shared credit input state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

// 表单片段类（同模块）
class CreditRawChanged(private val creditRaw: MutableState<String>) : (String) -> Unit {
	override operator fun invoke(it: String) { creditRaw.value = it }
}
