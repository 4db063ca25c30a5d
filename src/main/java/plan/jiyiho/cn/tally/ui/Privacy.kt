package plan.jiyiho.cn.tally.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.formatAmount

// SharedPreferences-persisted, process-wide singleton, so callers deep in the
// screen and widget tree can read it without prop-drilling.

object Privacy {
  private const val PREFS = "tally_ui_state"
  private const val KEY = "privacy.hide_amounts"
  private const val SCOPE_KEY = "privacy.hide_scope"

  /**
   * Null until init runs; before that, changes update state but are not saved.
   */
  private var prefs: SharedPreferences? = null
  var enabled by mutableStateOf(false)
    private set

  // What the hide toggle covers: everything, or summary cards only.

  var scope by mutableStateOf(HideScope.ALL)
    private set

  /** Loads the saved state and wires persistence. */
  fun init(context: Context) {
    prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    enabled = prefs?.getBoolean(KEY, false) ?: false
    // Saved values map by name:
    //   null / anything else → ALL: the hide switch covers everything
    //   "SUMMARY"            → SUMMARY
    //   "NET_WORTH"          → SUMMARY
    scope = when (prefs?.getString(SCOPE_KEY, null)) {
      "SUMMARY", "NET_WORTH" -> HideScope.SUMMARY
      else -> HideScope.ALL
    }
  }

  fun toggle() = persist(!enabled)

  fun setHideScope(value: HideScope) {
    scope = value
    // Stored by enum name; init maps only "SUMMARY" and "NET_WORTH" back, so renaming a constant
    // resets the saved scope to ALL.
    prefs?.edit()?.putString(SCOPE_KEY, value.name)?.apply()
  }

  private fun persist(value: Boolean) {
    enabled = value
    // State changes first; apply() writes in the background and reports no failure.
    prefs?.edit()?.putBoolean(KEY, value)?.apply()
  }

  /** Are amounts hidden? Yes only while hiding AND the scope covers it. */
  fun mask(summary: Boolean = false): Boolean =
    enabled && (scope == HideScope.ALL || summary)

  /**
   * Formats an unsigned minor-unit amount, or masks it as the currency symbol
   * followed by four bullets when privacy is on AND in scope.
   */
  fun amount(minor: Long, currency: String = "CNY", summary: Boolean = false): String =
    if (mask(summary)) hide(currency) else Money.format(minor, currency)

  /**
   * Formats a signed amount (sign shown when [withSign]), or masks it the same
   * way as [amount] when privacy is on AND in scope.
   */
  fun signed(minor: Long, currency: String = "CNY", withSign: Boolean = false, summary: Boolean = false): String =
    if (mask(summary)) hide(currency) else formatAmount(minor, currency, withSign)

  // Symbol then a fixed bullet run.
  fun hide(currency: String): String =
    "${Money.symbol(currency)}\u2022\u2022\u2022\u2022"
}
