package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

// Keeps at most two digits of the typed text.
internal class BillingDayFilter(
  private val billingRaw: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    // Non-digits are dropped before truncating, so "1a5x" becomes "15".
    billingRaw.value = it.filter(Char::isDigit).take(2)
  }
}
