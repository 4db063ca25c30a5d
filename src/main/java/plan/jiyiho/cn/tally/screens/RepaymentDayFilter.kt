package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

// Keeps at most two digits of the typed text.
internal class RepaymentDayFilter(
  private val repaymentRaw: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    // Non-digits are dropped before truncating, so "2x8y9" becomes "28".
    repaymentRaw.value = it.filter(Char::isDigit).take(2)
  }
}
