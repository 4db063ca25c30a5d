/*
 * Renders the account-name text input bound to shared name state, shown as an error whenever the
 * shared error map contains the "name" key.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.ui.Input

// 表单片段类（同模块）
class AccountNameField(private val name: MutableState<String>, private val errors: MutableState<Map<String, String>>) {
	/**
	 * Each edit is written straight back into name, and input stops at 20 characters.
	 */
	@Composable
	operator fun invoke() { Input(value = name.value, onValueChange = { name.value = it }, placeholder = "如：招行储蓄卡", maxLength = 20, modifier = Modifier.fillMaxWidth(), isError = ("name" in errors.value)) }
}
