/*
 * Pluralizes a transaction count, and only the exact capture "1" is singular, so "01" gives "01
 * transactions".
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules8 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return if (m.groupValues[1] == "1") "1 transaction" else "${m.groupValues[1]} transactions"
  }
}
