/*
 * Renders the repayment-day field over repaymentRaw, marked as an error whenever errors holds a
 * "repayment_day" key.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import plan.jiyiho.cn.tally.ui.Input

internal class RepaymentDayInput(
  private val repaymentRaw: MutableState<String>,
  private val errors: MutableState<Map<String, String>>,
) {
  @Composable
  operator fun invoke() {
    // The remembered filter keeps one instance across recompositions and stores only the first two
    // digits, so pasting "0512" stores "05".
    Input(
      value = repaymentRaw.value,
      onValueChange = remember { RepaymentDayFilter(repaymentRaw) },
      placeholder = "1–28",
      keyboardType = KeyboardType.Number,
      maxLength = 2,
      isError = errors.value.containsKey("repayment_day"),
    )
  }
}
