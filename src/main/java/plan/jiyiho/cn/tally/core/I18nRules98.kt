/*
 * Reports how many more characters are needed, taking the count from the first captured group.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules98 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "${m.groupValues[1]} more characters (22 total)"
  }
}
