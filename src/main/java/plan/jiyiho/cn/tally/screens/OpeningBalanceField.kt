/*
 * Renders an unsigned amount input in the current currency, writing edits to openingRaw and
 * showing an error when errors holds "opening_balance_minor".
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.ui.AmountInput

// 期初余额
class OpeningBalanceField(private val openingRaw: MutableState<String>, private val currency: MutableState<String>, private val errors: MutableState<Map<String, String>>) {
	@Composable
	operator fun invoke() { AmountInput(openingRaw.value, { openingRaw.value = it }, currency = currency.value, signed = false, isError = ("opening_balance_minor" in errors.value)) }
}
