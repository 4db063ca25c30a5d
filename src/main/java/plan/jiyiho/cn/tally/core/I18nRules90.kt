/*
 * Formats the first captured group as a remaining amount, e.g. "30" gives "30 left".
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules90 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "${m.groupValues[1]} left"
  }
}
