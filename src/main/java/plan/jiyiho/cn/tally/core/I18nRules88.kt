/*
 * Labels an over-budget count from the first captured group, e.g. "3" gives "3 over budget".
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules88 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return if (m.groupValues[1] == "1") "1 over budget" else "${m.groupValues[1]} over budget"
  }
}
