/*
 * Formats the first captured group as a daily average, e.g. "12" gives "Avg 12/day".
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules86 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Avg ${m.groupValues[1]}/day"
  }
}
