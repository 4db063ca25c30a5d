/*
 * Renders the credit-limit amount field in the current currency, writing every edit straight into
 * creditRaw and showing an error state when errors holds a "credit_limit_minor" key.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.ui.AmountInput

internal class CreditLimitInput(
  private val creditRaw: MutableState<String>,
  private val currency: MutableState<String>,
  private val errors: MutableState<Map<String, String>>,
) {
  @Composable
  operator fun invoke() {
    AmountInput(
      value = creditRaw.value,
      onValueChange = { creditRaw.value = it },
      currency = currency.value,
      autoFocus = false,
      isError = errors.value.containsKey("credit_limit_minor"),
    )
  }
}
