/*
 * Formats the first captured group as a percent-used label, e.g. "75" gives "75% used".
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules87 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "${m.groupValues[1]}% used"
  }
}
