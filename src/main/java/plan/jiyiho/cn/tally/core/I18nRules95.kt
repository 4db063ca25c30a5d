/*
 * Puts "Revision" before the first captured group, e.g. "7" gives "Revision 7".
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules95 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Revision ${m.groupValues[1]}"
  }
}
